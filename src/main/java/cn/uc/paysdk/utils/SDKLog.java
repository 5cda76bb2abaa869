/*
 * Thin android.util.Log wrappers; the overloads with an int code log it before the message with
 * one space, e.g. code 3 and msg x give 3 x.
 */
package cn.uc.paysdk.utils;

import android.util.Log;

public class SDKLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, int code, String msg) {
        Log.d(tag, code + " " + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, int code, String msg) {
        Log.e(tag, code + " " + msg);
    }
}
