// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app). No payment can be made here: every payment answers
// resultStatus 6001, the user left without paying.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "Alipay is not available; the order was not paid");
        return result;
    }
}
