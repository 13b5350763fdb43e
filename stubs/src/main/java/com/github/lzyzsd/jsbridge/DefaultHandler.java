// Stand-in for the JsBridge library's DefaultHandler (com.github.lzyzsd.jsbridge): takes the messages no registered
// handler takes, and answers the page with an empty response so that its callback learns nothing handled them.
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        function.onCallBack("");
    }
}
