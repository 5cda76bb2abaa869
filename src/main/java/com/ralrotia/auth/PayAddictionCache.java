/*
 * Keeps the last successfully parsed pay-addiction config in a static field shared by all callers.
 * A parse failure leaves the previous value in place.
 */
package com.ralrotia.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class PayAddictionCache {
    public static PayAddictionBean payAddictionBean;

    public static void savePayAddictionConfig(String response) {
        try {
            payAddictionBean = PayAddictionBean.parseFromJson(new JSONObject(response));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void clearPayAddictionConfig() {
        payAddictionBean = null;
    }

    /**
     * 是否允许充值，true-允许充值，false-不允许充值
     */
    public static boolean allowRecharge() {
        // With no config cached, recharge is allowed, and toastContent returns "".
        return payAddictionBean == null || payAddictionBean.getAllowRecharge();
    }

    /**
     * 不允许充值的错误提示
     * */
    public static String toastContent() {
        return payAddictionBean != null ? payAddictionBean.getToastContent() : "";
    }
}
