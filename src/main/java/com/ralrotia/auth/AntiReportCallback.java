/*
 * Handles responses to the anti-addiction online-time report for an AntiManager. A success body
 * with state 1 has its data object parsed into a PopConfig, which can stop further reporting and
 * can open a dialog. Other states log the msg field, JSON errors are printed, and request errors
 * are only logged.
 */
package com.ralrotia.auth;

import android.text.TextUtils;

import com.ralrotia.core.RequestCallBack;
import com.ralrotia.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

class AntiReportCallback implements RequestCallBack {
    final AntiManager manager;

    AntiReportCallback(AntiManager manager) {
        this.manager = manager;
    }

    @Override
    public void onRequestSuccess(String response) {
        // Responses that arrive after reporting was stopped are dropped without parsing.
        if (!manager.isReporting) {
            return;
        }
        LogUtil.i("防沉迷，上报用户在线时间：" + response);
        try {
            JSONObject json = new JSONObject(response);
            if (json.optInt("state") == 1) {
                // A missing "data" object throws JSONException, which the catch below handles, so
                // neither stop nor dialog happens.
                PopConfig popConfig = PopConfig.parseFromJson(json.getJSONObject("data"));
                // Stopping and showing the dialog are independent, so one response can do both.
                if (popConfig.getNeedStop()) {
                    manager.stopReport();
                }
                if (!TextUtils.isEmpty(popConfig.getUrl()) && popConfig.isShow()) {
                    manager.showAntiDialog(popConfig.getUrl(), popConfig.isFocus());
                }
            } else {
                LogUtil.i("上报请求失败 msg:" + json.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestError(String msg) {
        LogUtil.i("上报防沉迷接口请求失败 errorMsg:" + msg);
    }
}
