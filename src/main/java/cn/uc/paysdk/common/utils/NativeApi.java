/*
 * Places the native library and declares its native entry points: getSoFullPath puts
 * libucpaysdk.so in the app's files folder, getLoadSDKPath names the packaged asset, and
 * copyFileFromAssets copies one asset to a path.
 */
package cn.uc.paysdk.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;

import cn.uc.paysdk.common.security.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;

public class NativeApi {
    public static String getSoFullPath(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath() + File.separator + "libucpaysdk.so";
    }

    public static String getLoadSDKPath(Context ctx) {
        return "UCPaySDK/libs/libucpaysdk.so";
    }

    public static boolean copyFileFromAssets(Context ctx, String assetPath, String targetPath) {
        FileOutputStream out = null;
        try {
            // The whole asset is read before the target is opened, so a failed read returns false
            // and leaves any existing target untouched.
            byte[] data = StreamUtil.toByteArray(ctx.getAssets().open(assetPath));
            out = new FileOutputStream(targetPath);
            out.write(data);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            StreamUtil.close(out);
        }
    }

    public static native byte[] decode(byte[] data);

    public static native int Initialize(Context ctx, Bundle data, AssetManager assets, String filesDir);
}
