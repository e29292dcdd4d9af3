package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay app and payment service, which can't run here. Every payment answers
 * unpaid (the user left the payment), unless a test's own call to {@link #answerWith} has set
 * another result status.
 */
public class PayTask {
    private static final String UNPAID = "6001";
    private static String sResultStatus;

    public PayTask(Activity activity) {
    }

    /** For tests only: the result status that the following payments answer with; null is unpaid. */
    public static void answerWith(String resultStatus) {
        sResultStatus = resultStatus;
    }

    /**
     * Order and loading flag are ignored; Alipay's SDK shows its pay screen.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", sResultStatus != null ? sResultStatus : UNPAID);
        result.put("result", "");
        result.put("memo", sResultStatus != null ? "" : "payment not made");
        return result;
    }
}
