/*
 * Writes info lines under one fixed log tag.
 */
package com.ralrotia.utils;

import android.util.Log;

public class LogUtil {
    public static void i(String msg) {
        Log.i("ralrotia", msg);
    }
}
