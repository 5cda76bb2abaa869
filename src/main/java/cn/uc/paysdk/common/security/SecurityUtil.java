package cn.uc.paysdk.common.security;

import cn.uc.paysdk.common.network.security.AESCipher;
import cn.uc.paysdk.common.network.security.keyspec.AESKeySpec;
import cn.uc.paysdk.common.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class SecurityUtil {
    /** Client key and IV with which the shipped entry.xml is encrypted. */
    private static final byte[] CLIENT_KEY = "c7Fq2pLm9XsR4vTz".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CLIENT_IV = "0x3NdKe8WbY5uJhQ".getBytes(StandardCharsets.UTF_8);

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String md5(String s) {
        return FileUtil.inputStreamToMD5(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    }

    /** Base64 text, AES/CBC/PKCS5Padding under the client key, to UTF-8 text. */
    public static String decryptM9ByClientKey(byte[] data) throws Exception {
        byte[] raw = Base64.decode(new String(data, StandardCharsets.UTF_8));
        byte[] plain = new AESCipher().decrypt(raw, new AESKeySpec(CLIENT_KEY, CLIENT_IV, 16));
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }
}
