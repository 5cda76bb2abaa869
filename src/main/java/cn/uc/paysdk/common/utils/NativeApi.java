package cn.uc.paysdk.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;

import cn.uc.paysdk.common.security.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class NativeApi {
    public static String getSoFullPath(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath() + File.separator + "libucpaysdk.so";
    }

    public static String getLoadSDKPath(Context ctx) {
        return "UCPaySDK/libs/libucpaysdk.so";
    }

    public static boolean copyFileFromAssets(Context ctx, String assetPath, String targetPath) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = ctx.getAssets().open(assetPath);
            out = new FileOutputStream(targetPath);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            StreamUtil.close(in);
            StreamUtil.close(out);
        }
    }

    public static native byte[] decode(byte[] data);

    public static native int Initialize(Context ctx, Bundle data, AssetManager assets, String filesDir);
}
