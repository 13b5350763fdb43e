/*
 * Builds a hostname check for TLS connections: with no host given it defers to the platform
 * default verifier, and with a host given it accepts only that exact name, compared ignoring case,
 * and rejects every other host.
 */
package com.hc.unit_webview.net.retrofit;

import android.text.TextUtils;

import com.hc.unit_webview.util.LogUtil;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HTTPSTools {

    public static HostnameVerifier createHostnameVerifier(final String patchHostName){
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Null and empty both count as unset, so the null that RetrofitHelper passes gives
                // the default platform behaviour.
                if (TextUtils.isEmpty(patchHostName)){
                    // 未指定特殊域名时使用系统默认的域名校验
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
                /* 通常这里会校验hostname是否在可信任的范围内，
                 * 校验通过返回true，
                 * 校验不通过返回false */
                if (!TextUtils.isEmpty(patchHostName)){
                    LogUtil.log("hostname: " + hostname);
                    // Only an exact match passes: a subdomain of the given host is rejected, and
                    // the SSL session is not inspected on this path.
                    boolean verify = patchHostName.equalsIgnoreCase(hostname);
                    if (verify){//需要特殊处理域名跳过SSLHanshake
                        return true;
                    }
                }
                return false;
            }
        };
    }

}
