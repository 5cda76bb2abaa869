/*
 * Writes statistics records as info log lines under one tag, with fields joined by a pipe. Each
 * line starts with its kind (success, fail or error) or with the caller's own tag.
 */
package cn.uc.paysdk.log;

import android.util.Log;

/**
 * Writes statistics records, one line each, to the log.
 */
public class Logger {
    private static final String TAG = "StatRecord";

    public static void markSuccess(String code, String gameId) {
        Log.i(TAG, "success|" + code + "|" + gameId);
    }

    public static void markFail(String step, String code, String gameId) {
        Log.i(TAG, "fail|" + step + "|" + code + "|" + gameId);
    }

    public static void markError(String step, String code, String gameId) {
        Log.i(TAG, "error|" + step + "|" + code + "|" + gameId);
    }

    public static void record(String tag, String category, String action, String data, boolean realtime,
            String gameId) {
        // Nulls print as null and the flag as true or false, e.g. a|b|c|d|false|g1.
        Log.i(TAG, tag + "|" + category + "|" + action + "|" + data + "|" + realtime + "|" + gameId);
    }
}
