/*
 * Runs the SDK start-up sequence as a host app would, inside a Robolectric activity, and prints
 * what comes back. It fixes the free space reported for the files folder and fills the shared
 * CommonVars. It then runs the replace-install and downloaded-upgrade checks. Last, it prints the
 * SDK version, the native init result and each mapped command with the dispatcher class that
 * creator gave it.
 */
package cn.uc.paysdk.example;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.dex.DexLoader;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;
import cn.uc.paysdk.upgrade.SDKUpgradeCtrl;
import cn.uc.paysdk.utils.NativeHelper;
import cn.uc.paysdk.utils.Utils;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** A host app's part: start the SDK and print what it reports. Run with the README's command. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device stand-in: 100 MB free in the data folder.
        ShadowStatFs.registerStats(activity.getFilesDir(), 25600, 25600, 25600);
        CommonVars.context = activity.getApplication();
        CommonVars.GAME_ID = "example-game";
        Utils.handleReplaceInstall(activity);
        new SDKUpgradeCtrl(activity).checkDownloaded();
        System.out.println("SDK version: " + new SDKUpgradeCtrl(activity).getVersion());
        System.out.println("native init result: " + NativeHelper.handleNativeInit(activity, new Bundle()));
        Map<Commands, IDispatcher> map = DexLoader.getInstance().creator();
        for (Map.Entry<Commands, IDispatcher> e : map.entrySet()) {
            // The runtime class name shows which module class was loaded for each command.
            System.out.println(e.getKey() + " -> " + e.getValue().getClass().getName());
        }
    }
}
