// Stand-in for the JsBridge library's CallBackFunction (com.github.lzyzsd.jsbridge): answers the page.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
