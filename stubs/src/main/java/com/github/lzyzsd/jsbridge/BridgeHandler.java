// Stand-in for the JsBridge library's BridgeHandler (com.github.lzyzsd.jsbridge): handles one page message.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
