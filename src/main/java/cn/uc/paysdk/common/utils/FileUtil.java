/*
 * Small file helpers: fileToMD5 opens the path and passes the stream to inputStreamToMD5, which
 * digests it in 4 KB reads and returns null instead of throwing on any failure, an absent file
 * included.
 */
package cn.uc.paysdk.common.utils;

import cn.uc.paysdk.common.security.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtil {
    public static String fileToMD5(String path) {
        try {
            return inputStreamToMD5(new FileInputStream(path));
        } catch (Exception e) {
            return null;
        }
    }

    /** Lower-case hex MD5 of the stream, which is closed. */
    public static String inputStreamToMD5(InputStream in) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            // Each of the 16 digest bytes becomes two lowercase hex digits, e.g. byte -1 as ff, so
            // a successful result is 32 characters.
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtil.close(in);
        }
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }
}
