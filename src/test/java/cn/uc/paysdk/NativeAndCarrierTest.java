/*
 * Checks native and carrier start-up under Robolectric. handleNativeInit must return 0, restore
 * the released library from its asset and log a success record. The ISPHelper calls must hand the
 * application to two carrier helpers, and none of them may log 5004.
 */
package cn.uc.paysdk;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Bundle;

import cn.uc.paysdk.common.utils.FileUtil;
import cn.uc.paysdk.common.utils.NativeApi;
import cn.uc.paysdk.utils.ISPHelper;
import cn.uc.paysdk.utils.NativeHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeAndCarrierTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    @Test
    public void nativeInitReleasesLoadsAndInitialises() throws Exception {
        File so = new File(NativeApi.getSoFullPath(app));
        // Junk written over the released library first makes the MD5 check prove the file was
        // replaced from the asset, not just kept.
        Files.write(so.toPath(), "corrupted".getBytes());
        assertEquals(0, NativeHelper.handleNativeInit(app, new Bundle()));
        assertEquals(FileUtil.inputStreamToMD5(app.getAssets().open(NativeApi.getLoadSDKPath(app))),
                FileUtil.fileToMD5(so.getPath()));
        boolean recorded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every captured log line is scanned, so the success record may appear anywhere in the
            // log.
            recorded |= item.msg.contains("init.load_png_and_decode_successful");
        }
        assertTrue(recorded);
    }

    @Test
    public void carrierSdksAreStarted() {
        ISPHelper.initUnicom(app);
        assertSame(app, com.unicom.dcLoader.Utils.getInstances().context);
        assertNotNull(com.unicom.dcLoader.Utils.getInstances().listener);
        ISPHelper.initMM(app);
        assertSame(app, com.secneo.mmb.Helper.installed);
        ISPHelper.initNJ();
        boolean failed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            failed |= item.msg.contains("5004");
        }
        assertFalse(failed);
    }
}
