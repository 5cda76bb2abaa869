package cn.uc.paysdk.common;

import android.content.Context;

/**
 * SDK wide values; the host sets the context.
 */
public class CommonVars {
    public static Context context = null;
    public static String GAME_ID = "";
    public static String SDK_VERSION = "7.0.1.0";
}
