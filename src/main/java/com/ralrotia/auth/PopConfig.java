/*
 * Dialog settings read from JSON: each absent boolean key reads as false and an absent url as an
 * empty string, so {} gives all flags false and an empty url.
 */
package com.ralrotia.auth;

import org.json.JSONObject;

public class PopConfig {
    private boolean needStop;
    private String url;
    private boolean show;
    private boolean focus;

    public static PopConfig parseFromJson(JSONObject json) {
        PopConfig config = new PopConfig();
        config.needStop = json.optBoolean("needStop");
        config.url = json.optString("url");
        config.show = json.optBoolean("show");
        config.focus = json.optBoolean("focus");
        return config;
    }

    public boolean getNeedStop() {
        return needStop;
    }

    public String getUrl() {
        return url;
    }

    public boolean isShow() {
        return show;
    }

    public boolean isFocus() {
        return focus;
    }
}
