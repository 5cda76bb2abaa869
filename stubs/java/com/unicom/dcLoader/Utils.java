/* Stand-in for the Unicom billing SDK: keeps what initSDK is given. */
package com.unicom.dcLoader;

import android.content.Context;

public class Utils {
    private static final Utils INSTANCE = new Utils();
    public Context context;
    public UnipayPayResultListener listener;

    public interface UnipayPayResultListener {
        void PayResult(String code, int flag, int flag2, String error);
    }

    public static Utils getInstances() {
        return INSTANCE;
    }

    public void initSDK(Context context, UnipayPayResultListener listener) {
        this.context = context;
        this.listener = listener;
    }
}
