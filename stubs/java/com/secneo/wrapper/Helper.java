/* Stand-in for the MM billing SDK helper (3.1.8.2): keeps the application it is given. */
package com.secneo.wrapper;

import android.app.Application;

public class Helper {
    public static Application installed;

    public static void install(Application application) {
        installed = application;
    }
}
