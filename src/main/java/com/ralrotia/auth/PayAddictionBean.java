/*
 * Recharge rule read from JSON: a missing allowRecharge counts as allowed and a missing
 * toastContent gives an empty string, so absent keys never throw.
 */
package com.ralrotia.auth;

import org.json.JSONObject;

public class PayAddictionBean {
    private boolean allowRecharge;
    private String toastContent;

    public static PayAddictionBean parseFromJson(JSONObject json) {
        PayAddictionBean bean = new PayAddictionBean();
        bean.allowRecharge = json.optBoolean("allowRecharge", true);
        bean.toastContent = json.optString("toastContent");
        return bean;
    }

    public boolean getAllowRecharge() {
        return allowRecharge;
    }

    public String getToastContent() {
        return toastContent;
    }
}
