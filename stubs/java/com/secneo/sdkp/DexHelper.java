/* Stand-in for the MM billing SDK helper (3.1.8): keeps what it is given. */
package com.secneo.sdkp;

import android.app.Application;

public class DexHelper {
    public static Application installed;
    public static String jarName;

    public static void install(Application application, String name) {
        installed = application;
        jarName = name;
    }
}
