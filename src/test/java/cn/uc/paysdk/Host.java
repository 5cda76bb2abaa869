package cn.uc.paysdk;

import android.app.Application;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.dex.DexLoader;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/** Starts each test as a new host process would: statics that live for a process are reset. */
public class Host {
    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonVars.context = app;
        CommonVars.GAME_ID = "";
        CommonVars.SDK_VERSION = "7.0.1.0";
        // A device with 100 MB free in the data folder (4 KB blocks).
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), 25600, 25600, 25600);
        DexLoader.destroy();
        reset("cn.uc.paysdk.setting.SdkPreference", "_sdkPref", null);
        reset("cn.uc.paysdk.upgrade.SDKUpgradeCtrl", "isCheckUpgrade", false);
        reset("cn.uc.paysdk.utils.NativeHelper", "sIsLoadNative", false);
        return app;
    }

    private static void reset(String cls, String field, Object value) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
