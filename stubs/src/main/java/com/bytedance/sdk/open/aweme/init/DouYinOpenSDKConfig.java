// Stand-in for the DouYin open SDK's DouYinOpenSDKConfig (com.bytedance.sdk.open.aweme.init). Requests are sent from
// the activity given to DouYinOpenApiFactory.create, so the context is taken and not kept.
package com.bytedance.sdk.open.aweme.init;

import android.content.Context;

public class DouYinOpenSDKConfig {
    public final String clientKey;

    private DouYinOpenSDKConfig(String clientKey) {
        this.clientKey = clientKey;
    }

    public static class Builder {
        private String clientKey;

        public Builder context(Context context) {
            return this;
        }

        public Builder clientKey(String clientKey) {
            this.clientKey = clientKey;
            return this;
        }

        public DouYinOpenSDKConfig build() {
            return new DouYinOpenSDKConfig(clientKey);
        }
    }
}
