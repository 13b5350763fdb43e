/*
 * Response wrapper whose code, filled by Gson from the JSON "code" key, BaseObserver checks.
 */
package com.hc.unit_webview.net.retrofit;

import com.google.gson.annotations.SerializedName;

/**
 * 网络请求结果实体，code 为服务器返回的状态码
 */
public class HttpResult<T> {

    @SerializedName("code")
    private String code;


    public String getCode() {
        return code;
    }
}
