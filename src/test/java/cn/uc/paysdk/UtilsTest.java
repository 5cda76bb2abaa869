/*
 * Covers the SDK helper layer under Robolectric: AES round trips, the odex block check,
 * preferences, upgrade and replace-install handling of released folders, free space and intent
 * checks. It also covers JS pay strings, stat records and the pay-addiction cache. Each test
 * starts from Host.start, and entryIn plants encrypted entry.xml files holding only a version.
 */
package cn.uc.paysdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.network.security.AESCipher;
import cn.uc.paysdk.common.network.security.AESGenerator;
import cn.uc.paysdk.common.network.security.keyspec.AESKeySpec;
import cn.uc.paysdk.common.network.security.keyspec.RSAKeySpec;
import cn.uc.paysdk.common.utils.NativeApi;
import cn.uc.paysdk.setting.SdkPreference;
import cn.uc.paysdk.upgrade.SDKUpgradeCtrl;
import cn.uc.paysdk.utils.SDKSecurityUtil;
import cn.uc.paysdk.utils.StatLog;
import cn.uc.paysdk.utils.Utils;

import com.ralrotia.auth.PayAddictionCache;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    private static String lastLog() {
        return ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).msg;
    }

    private File entryIn(String dir, String ve) throws Exception {
        // An empty dir plants the released entry and ucpaysdk/temp the downloaded one; Files.copy
        // will not overwrite, so replanting one place needs the old file deleted first.
        File f = new File(app.getFilesDir(), dir + "/UCPaySDK/jars/entry.xml");
        f.getParentFile().mkdirs();
        Files.copy(new File(Fixtures.encode("<project ve=\"" + ve + "\"/>", app)).toPath(), f.toPath());
        return f;
    }

    @Test
    public void aesRoundTripAndErrors() throws Exception {
        AESKeySpec key = new AESGenerator().randomKey();
        AESCipher cipher = new AESCipher();
        byte[] enc = cipher.encrypt("pay".getBytes(), key);
        assertEquals("pay", new String(cipher.decrypt(enc, key)));
        AESKeySpec key256 = new AESGenerator(256).randomKey();
        assertEquals("order", new String(cipher.decrypt(cipher.encrypt("order".getBytes(), key256), key256)));
        try {
            cipher.encrypt("pay".getBytes(), new RSAKeySpec(1, new byte[1]));
            fail();
        } catch (SecurityException expected) {
        }
        // Decrypting with a different random key must return null rather than throw.
        assertNull(cipher.decrypt(enc, new AESGenerator().randomKey()));
    }

    @Test
    public void odexValidateChecksFirstAndLastBlocks() throws Exception {
        File odex = new File(app.getFilesDir(), "pay.dex");
        byte[] data = new byte[12 * 1024];
        Arrays.fill(data, (byte) 7);
        Files.write(odex.toPath(), data);
        assertTrue(SDKSecurityUtil.ODexValidate(odex.getPath(), "pay", false));
        assertTrue(SDKSecurityUtil.ODexValidate(odex.getPath(), "pay", false));
        // Each pass rewrites the clean 12 KB and calls the check with true. It then flips one
        // byte, first at 0 and then at 12287, and the next check with false must fail.
        for (long pos : new long[] {0, data.length - 1}) {
            Files.write(odex.toPath(), data);
            SDKSecurityUtil.ODexValidate(odex.getPath(), "pay", true);
            try (RandomAccessFile raf = new RandomAccessFile(odex, "rw")) {
                raf.seek(pos);
                raf.write(1);
            }
            assertFalse(SDKSecurityUtil.ODexValidate(odex.getPath(), "pay", false));
        }
        Files.write(odex.toPath(), new byte[4096]);
        assertFalse(SDKSecurityUtil.ODexValidate(odex.getPath(), "small", false));
    }

    @Test
    public void preferencesKeepAndClear() {
        SdkPreference.setRexProj("proj");
        SdkPreference.setResetUI(1);
        SdkPreference.setODexPerfixMd5("pay", "abc");
        assertEquals("proj", SdkPreference.getRexProj());
        assertEquals(1, SdkPreference.getResetUI());
        assertEquals("abc", SdkPreference.getODexPerfixMd5("pay"));
        SdkPreference.clearData();
        assertEquals("", SdkPreference.getRexProj());
        assertEquals("", SdkPreference.getODexPerfixMd5("pay"));
    }

    @Test
    public void upgradeSwapsInNewerFolderOnly() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("7.0.1.0", new SDKUpgradeCtrl(activity).getVersion());
        entryIn("", "7.0.1.0");
        entryIn("ucpaysdk/temp", "7.0.2.0");
        SdkPreference.setRexProj("old");
        new SDKUpgradeCtrl(activity).checkDownloaded();
        assertEquals("7.0.2.0", CommonVars.SDK_VERSION);
        assertEquals("7.0.2.0", new SDKUpgradeCtrl(activity).getVersion());
        assertEquals("", SdkPreference.getRexProj());
        assertFalse(new File(app.getFilesDir(), "ucpaysdk/temp").exists());

        Host.start();
        entryIn("ucpaysdk/temp", "7.0.0.9");
        new SDKUpgradeCtrl(activity).checkDownloaded();
        assertEquals("7.0.2.0", new SDKUpgradeCtrl(activity).getVersion());
        assertFalse(new File(app.getFilesDir(), "ucpaysdk/temp").exists());
    }

    @Test
    public void replaceInstallDropsOlderReleasedFiles() throws Exception {
        CommonVars.SDK_VERSION = "1.0";
        File png = new File(app.getFilesDir(), "images/pay.png");
        png.getParentFile().mkdirs();
        png.createNewFile();
        File so = new File(NativeApi.getSoFullPath(app));
        so.createNewFile();
        entryIn("", "7.0.1.0");
        Utils.handleReplaceInstall(app);
        assertEquals("7.0.1.0", CommonVars.SDK_VERSION);
        assertTrue(new File(app.getFilesDir(), "UCPaySDK").exists());
        assertFalse(png.exists());

        new File(app.getFilesDir(), "UCPaySDK/jars/entry.xml").delete();
        entryIn("", "7.0.0.1");
        Utils.handleReplaceInstall(app);
        assertFalse(new File(app.getFilesDir(), "UCPaySDK").exists());
        assertFalse(so.exists());
    }

    @Test
    public void freeSpaceParamsPayInfoAndStatRecord() {
        // 25600 free blocks of 4096 bytes make 104857600 bytes, so the check must pass for 1 and
        // fail for 1000.
        assertTrue(Utils.isAppDataDirLeftSpaceEnough(app, 1));
        assertFalse(Utils.isAppDataDirLeftSpaceEnough(app, 1000));

        Intent intent = new Intent().putExtra("a", "1").putExtra("b", "");
        // The list runs in triples of extra name, label and a third value; a triple whose extra is
        // absent or empty gives its label, so B for the empty b and C for the absent c.
        assertNull(Utils.checkInvalidParams(intent, "pay", Arrays.asList("a", "A", "r1")));
        assertEquals("B", Utils.checkInvalidParams(intent, "pay", Arrays.asList("a", "A", "r1", "b", "B", "r2")));
        assertEquals("C", Utils.checkInvalidParams(intent, "pay", Arrays.asList("c", "C", "r3")));

        Intent pay = new Intent();
        // Here order_id, prd_name and ORDER_AMT become cp_order_id, product_name and order_amount,
        // so keys match ignoring case and a%20b is URL-decoded. The empty part, bad and x=1=2 add
        // nothing, leaving 3 extras.
        Utils.translateJSPayInfo("order_id=9&&prd_name=a%20b&bad&x=1=2&ORDER_AMT=5", pay);
        assertEquals("9", pay.getStringExtra("cp_order_id"));
        assertEquals("a b", pay.getStringExtra("product_name"));
        assertEquals("5", pay.getStringExtra("order_amount"));
        assertEquals(3, pay.getExtras().size());
        // 100% is not valid percent-encoding yet must come through as written; this second call
        // overwrites extras on the same intent.
        Utils.translateJSPayInfo("prd_name=100%&order_amt=6", pay);
        assertEquals("100%", pay.getStringExtra("product_name"));
        assertEquals("6", pay.getStringExtra("order_amount"));

        // Arguments fill a1 to a6 in order, with null and empty both giving an empty value; the
        // record ends with false and -9999.
        StatLog.action("act", "1", null, "3", "", "", "6");
        assertTrue(lastLog().contains("act|a1=1&a2=&a3=3&a4=&a5=&a6=6|false|-9999"));
    }

    @Test
    public void payAddictionCacheAnswersRecharge() {
        PayAddictionCache.savePayAddictionConfig("{\"allowRecharge\":false,\"toastContent\":\"no\"}");
        // Text that is not JSON must leave the saved config in place, so recharge stays refused
        // with toast no.
        PayAddictionCache.savePayAddictionConfig("not json");
        assertFalse(PayAddictionCache.allowRecharge());
        assertEquals("no", PayAddictionCache.toastContent());
        PayAddictionCache.clearPayAddictionConfig();
        assertTrue(PayAddictionCache.allowRecharge());
        assertEquals("", PayAddictionCache.toastContent());
    }
}
