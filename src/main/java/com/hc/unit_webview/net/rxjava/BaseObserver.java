/*
 * Base RxJava observer for network calls that filters results and turns errors into a message the
 * user can read. onNext drops any HttpResult whose code equals the expired-token value and hands
 * everything else to onSuccess. onError takes an HTTP status when there is one, picks a string by
 * error type and then calls handleError. Subclasses also supply onSubscribe and onComplete.
 */
package com.hc.unit_webview.net.rxjava;

import android.content.Context;

import com.hc.unit_webview.R;
import com.hc.unit_webview.net.exception.ErrorException;
import com.hc.unit_webview.net.exception.ErrorPNCException;
import com.hc.unit_webview.net.retrofit.HttpCode;
import com.hc.unit_webview.net.retrofit.HttpResult;
import com.hc.unit_webview.util.AppNetworkTools;
import com.hc.unit_webview.util.LogUtil;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import retrofit2.HttpException;

/**
 * 简易封装
 */
public abstract class BaseObserver<T> implements Observer<T> {

    /**
     * onError uses it to check connectivity and read string resources, so it must be non-null when
     * an error arrives.
     */
    public Context context;


    public BaseObserver(Context context) {
        this.context = context;
    }

    @Override
    public abstract void onSubscribe(@NonNull Disposable d);

    @Override
    public void onNext(T data) {
        if (data instanceof HttpResult) {
            // Such results reach neither onSuccess nor handleError; data that is not an HttpResult
            // always passes through.
            if (HttpCode.TOKEN_NOT_VAILD.equals(((HttpResult<?>) data).getCode())) {
                //token过期返回的code
                return;
            }
        }
        onSuccess(data);
    }

    @Override
    public void onError(Throwable e) {
        LogUtil.log("Err:" + e.getMessage());
        // 判断是否是http code的异常
        int error_code = -1;
        boolean isHttpCodeException = e instanceof HttpException;
        if (isHttpCodeException) {
            HttpException httpException = (HttpException) e;
            error_code = httpException.code();
        }
        String msg = "";
        // Order matters: an ErrorPNCException keeps its own text, then being offline overrides
        // every other type, so an HttpException while offline shows the network tip.
        if (e instanceof ErrorPNCException) {
            msg = e.getMessage();
        } else if (!AppNetworkTools.isNetworkConnected(context)) {
            //网络未连接
            msg = context.getString(R.string.net_error_tip);
        } else if (e instanceof ConnectException) {
            msg = context.getString(R.string.net_error_timeout_tip);
        } else if (e instanceof SocketTimeoutException) {
            msg = context.getString(R.string.net_error_timeout_tip);
        } else if (e instanceof UnknownHostException) {
            msg = context.getString(R.string.net_error_timeout_tip);
        } else if (e instanceof UnknownServiceException) {
            msg = context.getString(R.string.net_error_timeout_tip);
        } else if (isHttpCodeException) {
            msg = context.getString(R.string.service_error);
        } else if (e instanceof ErrorException) {
            msg = e.getMessage();
        } else if (e instanceof IllegalStateException) {
            msg = context.getString(R.string.service_error);
        }
        // Types not matched above leave msg empty; a SocketTimeoutException while connected gives
        // the timeout tip with code -1.
        handleError(e, msg, error_code);
    }

    @Override
    public abstract void onComplete();

    public abstract void onSuccess(T t);

    public abstract void handleError(Throwable e, String msg, int errorCode);

}
