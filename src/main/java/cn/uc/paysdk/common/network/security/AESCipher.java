/*
 * Encrypts and decrypts byte arrays with AES, using the key and IV from an AESKeySpec and the
 * transformation named by AESGenerator (CBC with PKCS5 padding). Both directions pass through
 * doFinal and differ only in cipher mode. A key spec of the wrong type throws SecurityException,
 * while a failure inside the cipher is logged and returns null.
 */
package cn.uc.paysdk.common.network.security;

import android.util.Log;

import cn.uc.paysdk.common.network.security.keyspec.AESKeySpec;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * AES加解密相关类
 * 
 */
public class AESCipher implements Security {
    private static final String TAG = AESCipher.class.getSimpleName();

    public AESCipher() {
    }

    @Override
    public byte[] encrypt(byte[] data, KeySpec ks) throws Exception {
        // A null key spec also fails this test, since instanceof is false for null.
        if (!(ks instanceof AESKeySpec)) {
            throw new SecurityException("加密失败，keyspec错误");
        }
        AESKeySpec aesKeySpec = (AESKeySpec) ks;
        return doFinal(data, aesKeySpec.getKey(), aesKeySpec.getIv(), Cipher.ENCRYPT_MODE);
    }

    @Override
    public byte[] decrypt(byte[] data, KeySpec ks) throws Exception {
        if (!(ks instanceof AESKeySpec)) {
            throw new SecurityException("解密失败，keyspec错误");
        }
        AESKeySpec aesKeySpec = (AESKeySpec) ks;
        return doFinal(data, aesKeySpec.getKey(), aesKeySpec.getIv(), Cipher.DECRYPT_MODE);
    }

    private byte[] doFinal(byte[] data, byte[] key, byte[] iv, int opmod) {
        byte[] bs = null;
        // A null key, or any mode other than these two, returns null without building a cipher.
        if ((opmod == Cipher.DECRYPT_MODE || opmod == Cipher.ENCRYPT_MODE) && key != null) {
            try {
                SecretKeySpec skeySpec = new SecretKeySpec(key, AESGenerator.ALGORITHM);
                Cipher cipher = Cipher.getInstance(AESGenerator.TRANSFORMATION);
                // With a null IV, init gets no parameters and the provider decides how the IV is
                // handled.
                if (iv != null) {
                    IvParameterSpec ivSpec = new IvParameterSpec(iv);
                    cipher.init(opmod, skeySpec, ivSpec);
                } else {
                    cipher.init(opmod, skeySpec);
                }
                bs = cipher.doFinal(data);
            } catch (Exception e) {
                // A wrong key length or bad padding on decrypt ends here, so the method returns
                // null instead of throwing.
                Log.w(TAG, e);
            }
        }
        return bs;
    }
}
