// Stand-in for the DouYin open SDK's BaseResp (com.bytedance.sdk.open.aweme.common.model).
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{errorCode=" + errorCode + ", errorMsg=" + errorMsg + "}";
    }
}
