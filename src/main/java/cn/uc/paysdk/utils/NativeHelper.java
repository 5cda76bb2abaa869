/*
 * Makes sure the native payment library copied from the APK assets into app storage matches the
 * asset, loads it once per process, and runs its native Initialize step. A stale or empty copy is
 * deleted before the copy step, the load is guarded by a static flag, and the native result is
 * logged to Logger and StatLog before being returned. Callers get SO_INIT_SUC or a native error
 * code, SO_RELEASE_FAIL when the copy fails, or SO_INIT_FAIL when anything throws.
 */
package cn.uc.paysdk.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.utils.FileUtil;
import cn.uc.paysdk.common.utils.NativeApi;
import cn.uc.paysdk.log.Logger;

import java.io.File;
import java.io.InputStream;

/**
 * UcpaySDK native帮助类
 */
public class NativeHelper {

    private static final String TAG = "NativeHelper";

    public static final int SO_INIT_SUC = 0;

    public static final int SO_RELEASE_FAIL = 1;

    public static final int SO_INIT_FAIL = 2;

    /** 用于标识native so是否已经被加载 */
    private static boolean sIsLoadNative = false;

    private NativeHelper() {
    }

    /** 处理Native so相关相关初始化工作 */
    public static int handleNativeInit(Context context, Bundle inData) {
        try {
            SDKLog.d(TAG, "sIsLoadNative=" + sIsLoadNative);
            /** 拷贝native so文件，并执行native初始化操作 */
            String targetSoPath = NativeApi.getSoFullPath(context);
            String sourceSoPath = NativeApi.getLoadSDKPath(context);
            SDKLog.d(TAG, "target so path =" + targetSoPath);
            SDKLog.d(TAG, "source so path =" + sourceSoPath);

            File soFile = new File(targetSoPath);
            // A zero-length file, or one whose MD5 differs from the asset's, is deleted so a later
            // copy writes a fresh file; an MD5 that cannot be computed counts as a mismatch.
            if (soFile.exists()) {
                if (soFile.length() < 1) {
                    soFile.delete();
                } else {

                    String localSoMD5 = FileUtil.fileToMD5(targetSoPath);
                    InputStream sourceInputStream = context.getAssets().open(
                            sourceSoPath);
                    String sourceSoMD5 = FileUtil
                            .inputStreamToMD5(sourceInputStream);
                    if (TextUtils.isEmpty(localSoMD5)
                            || TextUtils.isEmpty(sourceSoMD5)
                            || !localSoMD5.equals(sourceSoMD5)) {
                        SDKLog.e(TAG,
                                "native so File's MD5 do not match, delete native so file");
                        soFile.delete();
                    }
                }
            }


            // Copy and load happen only until a load succeeds in this process; the MD5 check above
            // still runs on every call.
            if (!sIsLoadNative) {
                // 将so文件从assets中拷贝到目标路径
                boolean releaseSuc = NativeApi.copyFileFromAssets(context,
                        sourceSoPath, targetSoPath);
                if (releaseSuc) {
                    // 加载指定的native库
                    try {
                        // If System.load throws, the flag stays false and execution still goes on
                        // to Initialize, so the next call copies and loads again.
                        System.load(targetSoPath);
                        sIsLoadNative = true;
                    } catch (Throwable e) {
                        // 由于so初始化失败带来的系统异常
                        StatLog.action("load_native_so_fail", "", "",
                                "", "", "", "");
                        e.printStackTrace();
                    }
                } else {
                    return SO_RELEASE_FAIL;
                }
            }
            // 调用native方法初始化
            int initRst = NativeApi.Initialize(context, inData, context
                    .getAssets(), context.getFilesDir().getAbsolutePath());

            // Codes 0 and -1 to -4 map to named Logger marks; any other value gets only the
            // generic failure logging below.
            switch (initRst) {

            case SO_INIT_SUC:
                Logger.markSuccess("init.load_png_and_decode_successful",CommonVars.GAME_ID);
                break;

            case -1:
                Logger.markFail("init","init.pay_png_not_found",CommonVars.GAME_ID);
                break;

            case -2:
                Logger.markFail("init","init.init_decoder_error",CommonVars.GAME_ID);
                break;

            case -3:
                Logger.markFail("init","init.init_data_invalid_error",CommonVars.GAME_ID);
                break;

            case -4:
                Logger.markFail("init","init.init_format_invalid_error",CommonVars.GAME_ID);
                break;
            }
            // PayPngVer is recorded as version=1 on success and version=0 for any other result.
            if (initRst != SO_INIT_SUC) {
                StatLog.action("init_native_so_fail", initRst + "", "",
                        "", "", "", "");

                SDKLog.w(TAG, "初始化动态库失败!");
                Logger.record(TAG,"Shell", "PayPngVer", "version=0", true,CommonVars.GAME_ID);
            } else {
                Logger.record(TAG,"Shell", "PayPngVer", "version=1", true,CommonVars.GAME_ID);
            }
            return initRst;

        } catch (Throwable tt) {
            // Any throwable, including a missing asset when it is opened for the MD5 check, is
            // reported as SO_INIT_FAIL (2).
            tt.printStackTrace();
            // 由于某些原因，导致native初始化失败（系统异常）
            return SO_INIT_FAIL;
        }
    }

}
