/*
 * Holds one bridge message: the name of the target handler, the JSON payload as a string, and the
 * callback used to reply.
 */
package com.hc.intelli_easy.webview.bean;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.io.Serializable;

public class BridgeMessageBean implements Serializable {

    //    获取到的处理器名字
    public String handlerName;

    //    传递的json数据
    public String data;

    //    a callback for reply
    public CallBackFunction function;

}
