package cn.uc.paysdk.common.network.security;

import cn.uc.paysdk.common.network.security.keyspec.AESKeySpec;

import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

/**
 * 
 * 用于生成AES key和iv
 * 
 */
public class AESGenerator {
    public static final String ALGORITHM = "AES";
    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int DEFAULT_KEY_SIZE = 128;

    private int mKeyLen;
    private int mKeySize;
    private KeyGenerator mKeyGenerator;
    private SecureRandom mSecureRandom;

    public AESGenerator() {
        this(DEFAULT_KEY_SIZE);
    }

    /**
     * keySize is in bits, and the key length is in bytes, e.g. 128 gives 16. The IV is always
     * 16 bytes, AES's block size, whatever the key size. An unsupported size makes the
     * constructor throw IllegalStateException.
     */
    public AESGenerator(int keySize) {
        mKeySize = keySize;
        mKeyLen = mKeySize / 8;
        try {
            mSecureRandom = new SecureRandom();
            mKeyGenerator = KeyGenerator.getInstance(ALGORITHM);
            mKeyGenerator.init(keySize, mSecureRandom);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Synchronized because the KeyGenerator and SecureRandom are shared between calls. Each call
     * returns a fresh key and IV.
     */
    public synchronized AESKeySpec randomKey() {
        byte[] iv = new byte[16];
        mSecureRandom.nextBytes(iv);
        byte[] key = mKeyGenerator.generateKey().getEncoded();
        return new AESKeySpec(key, iv, mKeyLen);
    }
}
