/*
 * Carries an AES key, its IV and a key length in bytes, as built by AESGenerator and read by
 * AESCipher.
 */
package cn.uc.paysdk.common.network.security.keyspec;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {
    private byte key[];
    private byte iv[];
    private int keyLen;

    /**
     * The arrays are kept by reference, and len is not checked against key.length.
     */
    public AESKeySpec(final byte[] key, final byte[] iv, final int len) {
        this.key = key;
        this.iv = iv;
        keyLen = len;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getIv() {
        return iv;
    }

    public int getKeyLen() {
        return keyLen;
    }
}
