/*
 * Performs an HTTP request described by the page and returns its status, headers and body. start()
 * decodes the headers and body, then picks getMethod or postMethod by the exact method string.
 * Both subscribe to a Retrofit observable from WvApiService and send a response to handleResponse
 * or an error to callbackFailure. handleResponse turns every HTTP response into a reply with
 * result "1", error statuses included, and puts the code in the status field. Only a request that
 * raises an error gets result "2".
 */
package com.hc.unit_webview.webview.handleMessage.controller;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hc.unit_webview.webview.handleMessage.MainJavascriptInterface;
import com.hc.unit_webview.net.model.WebviewViewModel;
import com.hc.unit_webview.net.model.WvApiService;
import com.hc.unit_webview.net.rxjava.BaseObserver;
import com.hc.unit_webview.net.rxjava.SchedulersTransformer;
import com.hc.unit_webview.util.ParamToHashMapUtils;
import com.hc.unit_webview.util.ToastUtil;
import com.hc.unit_webview.webview.handleMessage.controllerBean.RequestControllerBean;
import com.hc.unit_webview.webview.handleMessage.params.BaseCallbackPara;
import com.hc.unit_webview.webview.handleMessage.params.RequestBean;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Set;

import okhttp3.Headers;

import retrofit2.Response;

/**
 * 网络请求
 */
public class RequestController implements BaseController {
    private final Context mContext;
    private final String mCallbackName;
    private final MainJavascriptInterface mBridge;
    private final RequestControllerBean requestControllerBean;

    public RequestController(Context context, JsonObject jsonString, String callbackName, MainJavascriptInterface bridge) {
        mContext = context;
        mCallbackName = callbackName;
        mBridge = bridge;
        Gson gson = new Gson();
        requestControllerBean = gson.fromJson(jsonString, RequestControllerBean.class);
    }

    /**
     * get
     *
     * @param headers headers
     * @param body    body
     */
    private void getMethod(HashMap<String, Object> headers, HashMap<String, Object> body) {
        // The url from the bean is passed as is; headers and body go to getRequest as maps, so
        // WvApiService decides how they are encoded.
        WebviewViewModel.getInstance().getApiService().getRequest(requestControllerBean.url, headers, body)
                .compose(new SchedulersTransformer<>())
                .subscribe(new BaseObserver<Response<HashMap<String, Object>>>(mContext) {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Response<HashMap<String, Object>> data) {
                        // Any response that reaches onSuccess is answered through handleResponse,
                        // whatever its status code.
                        handleResponse(data);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void handleError(Throwable throwable, String msg, int code) {
                        // 错误
                        ToastUtil.showToast(msg);
                        callbackFailure();
                    }

                });
    }

    /**
     * handleResponse
     *
     * @param data data
     */
    private void handleResponse(Response<HashMap<String, Object>> data) {
        // headers
        HashMap<String, Object> headersMap = new HashMap<>();
        Headers headers = data.headers();
        Set<String> names = headers.names(); // 获取所有headers的名称
        for (String name : names) {
            // Only the first value of a repeated header is kept; for example, two Set-Cookie lines
            // give one entry.
            String value = headers.get(name); // 获取给定名称的第一个值
            headersMap.put(name, value);
        }

        BaseCallbackPara<RequestBean> baseCallbackPara = new BaseCallbackPara<>();
        // Stays "1" for HTTP error codes too; the page tells success from failure by status.
        baseCallbackPara.result = "1"; // 正常返回
        RequestBean requestBean = new RequestBean();
        requestBean.headers = headersMap;
        requestBean.status = data.code();
        HashMap<String, Object> mapResponse;
        if (data.isSuccessful()) {
            mapResponse = data.body();
        } else {
            String errorJson ;
            try {
                // For non-2xx responses Retrofit leaves body() null, so the body is read from
                // errorBody(); string() consumes that body, so it can be read only once.
                errorJson = data.errorBody().string();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            try {
                // An error body that is not a JSON object, such as an HTML error page, fails to
                // parse and falls back to an empty map below.
                mapResponse = gson.fromJson(errorJson, type);
            } catch (JsonSyntaxException e) {
                mapResponse = null;
            }
        }

        // Makes data always an object: a null success body, or an error body that parses to null,
        // becomes {}.
        if (mapResponse == null) {
            mapResponse = new HashMap<>();
        }

        requestBean.data = mapResponse;
        baseCallbackPara.data = requestBean;

        // 返回
        Gson gson = new Gson();
        String json = gson.toJson(baseCallbackPara);

        // Escapes the JSON so it survives inside the single-quoted script literal. Backslashes are
        // doubled first so the ones added for quotes are not doubled again. For example, {"a":"b"}
        // becomes {\"a\":\"b\"}, which the page's string literal turns back into the original JSON
        // text.
        String jsonSuccess = json
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")  // 替换换行符为 "\\n"
                .replace("\r", "\\r");  // 替换回车符为 "\\r"


        mBridge.callback(mCallbackName + "('" + jsonSuccess + "')");
    }

    /**
     * A request that got no response answers the page with result "2".
     */
    private void callbackFailure() {
        BaseCallbackPara<RequestBean> baseCallbackPara = new BaseCallbackPara<>();
        // data is left null, and Gson omits null fields by default, so the reply carries only the
        // result.
        baseCallbackPara.result = "2";
        String json = new Gson().toJson(baseCallbackPara);
        mBridge.callback(mCallbackName + "('" + json + "')");
    }

    /**
     * postMethod
     *
     * @param headers headers
     * @param body    body
     */
    private void postMethod(HashMap<String, Object> headers, HashMap<String, Object> body) {
        Observable<Response<HashMap<String, Object>>> observable;

        WvApiService apiService = WebviewViewModel.getInstance().getApiService();
        // containsValue checks every header value, whatever the key, and needs this exact string.
        // For example, a Content-Type of application/x-www-form-urlencoded without the charset
        // goes to the JSON endpoint.
        if (headers.containsValue("application/x-www-form-urlencoded;charset=UTF-8")) {
            observable = apiService.postRequest(requestControllerBean.url, headers, body);
        } else {
            observable = apiService.postRequestJson(requestControllerBean.url, headers, body);
        }

        observable
                .compose(new SchedulersTransformer<>())
                .subscribe(new BaseObserver<Response<HashMap<String, Object>>>(mContext) {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Response<HashMap<String, Object>> data) {
                        handleResponse(data);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void handleError(Throwable throwable, String msg, int code) {
                        ToastUtil.showToast(msg);
                        callbackFailure();
                    }

                });
    }

    @Override
    public void start() {
        // 读取参数
        HashMap<String, Object> headers = requestControllerBean.headers;
        // ParamToHashMapUtils converts the bean's body into the map that both request paths take.
        HashMap<String, Object> body = ParamToHashMapUtils.toHashMap(requestControllerBean.body);

        // Matching is exact and case-sensitive: "get" or any other verb starts no request and
        // sends no reply.
        if ("GET".equals(requestControllerBean.method)) {
            getMethod(headers, body);
        } else if ("POST".equals(requestControllerBean.method)) {
            postMethod(headers, body);
        }
    }
}
