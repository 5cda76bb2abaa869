/*
 * Posts the seconds online to a URL on a background schedule and shows web pages in a dialog on
 * the UI thread. Each scheduled run posts a form body and passes the reply text or error message
 * to a new AntiReportCallback. startReport and stopReport share the executor under the object's
 * lock.
 */
package com.ralrotia.auth;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import cn.uc.paysdk.common.network.http.HttpRequest;
import cn.uc.paysdk.common.network.http.HttpResponse;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reports the seconds online to the anti-addiction service and shows its page when asked.
 */
public class AntiManager {
    private final Activity activity;
    /**
     * Online time counts from construction, so restarting the report does not reset it.
     */
    private final long startTime = System.currentTimeMillis();
    private ScheduledExecutorService executor;
    boolean isReporting = false;

    public AntiManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * intervalMillis must be positive, or scheduleWithFixedDelay throws IllegalArgumentException
     * after the old schedule has already been stopped.
     */
    public synchronized void startReport(final String url, long intervalMillis) {
        stopReport();
        isReporting = true;
        executor = Executors.newSingleThreadScheduledExecutor();
        // The first post goes out at once, and each delay starts when the previous post ends, so
        // posts never overlap.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Whole seconds, e.g. 90500 ms after construction sends online_time=90.
                long online = (System.currentTimeMillis() - startTime) / 1000;
                byte[] body = ("online_time=" + online).getBytes(StandardCharsets.UTF_8);
                HttpResponse resp = new HttpRequest(activity).setUrl(url)
                        .post(body, "application/x-www-form-urlencoded");
                AntiReportCallback callback = new AntiReportCallback(AntiManager.this);
                if (resp.isSucc()) {
                    callback.onRequestSuccess(new String(resp.getData(), StandardCharsets.UTF_8));
                } else {
                    callback.onRequestError(resp.getMsg());
                }
            }
        }, 0, intervalMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopReport() {
        isReporting = false;
        if (executor != null) {
            // shutdown cancels the schedule; a post already running still finishes with its
            // callback.
            executor.shutdown();
            executor = null;
        }
    }

    public void showAntiDialog(final String url, final boolean focus) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(activity);
                webView.loadUrl(url);
                Dialog dialog = new Dialog(activity);
                dialog.setContentView(webView);
                dialog.setCancelable(!focus);
                dialog.show();
            }
        });
    }
}
