package com.hc.unit_webview.net.retrofit.interceptor;

import android.app.Application;

import com.hc.unit_webview.R;
import com.hc.unit_webview.net.exception.ErrorPNCException;
import com.hc.unit_webview.util.AppNetworkTools;
import com.hc.unit_webview.util.GlobalConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Stops a request at once when the device has no network (known once GlobalConfig has the application).
 */
public class NetCheckInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Application application = GlobalConfig.getApplication();
        if (application != null && !AppNetworkTools.isNetworkConnected(application)) {
            throw new ErrorPNCException(application.getString(R.string.net_error_tip));
        }
        return chain.proceed(chain.request());
    }
}
