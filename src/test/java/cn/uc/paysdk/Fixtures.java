/*
 * Writes entry.xml fixtures in the form SecurityUtil.decryptM9ByClientKey reads: AES under the
 * same client key and IV, then Base64, in a new cache file whose path is returned.
 */
package cn.uc.paysdk;

import android.content.Context;

import cn.uc.paysdk.common.network.security.AESCipher;
import cn.uc.paysdk.common.network.security.keyspec.AESKeySpec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes an entry.xml encoded as the loader reads it. */
public class Fixtures {
    private static int count = 0;

    public static String encode(String xml, Context ctx) throws Exception {
        byte[] enc = new AESCipher().encrypt(xml.getBytes(StandardCharsets.UTF_8), new AESKeySpec(
                "c7Fq2pLm9XsR4vTz".getBytes(StandardCharsets.UTF_8), "0x3NdKe8WbY5uJhQ".getBytes(StandardCharsets.UTF_8), 16));
        // The static counter gives every call in a process its own file name.
        File f = new File(ctx.getCacheDir(), "fixture" + (count++) + ".xml");
        Files.write(f.toPath(), java.util.Base64.getEncoder().encode(enc));
        return f.getPath();
    }
}
