/*
 * Holds an RSA public key's bytes with its version number; the fields are public, so direct access
 * and the getters see the same values.
 */
package cn.uc.paysdk.common.network.security.keyspec;

import java.security.spec.KeySpec;

/**
 * 
 * rsa key spec
 * 
 * 
 */
public class RSAKeySpec implements KeySpec {
    /**
     * 公钥版本
     */
    public int mKeyVersion = -1;
    /**
     * 公钥
     */
    public byte mPublicKey[];

    /**
     * The default of -1 is always replaced here, since this is the only constructor; the byte
     * array is kept by reference.
     */
    public RSAKeySpec(int keyVersion, byte pulicKey[]) {
        this.mKeyVersion = keyVersion;
        this.mPublicKey = pulicKey;
    }

    public int getKeyVer() {
        return mKeyVersion;
    }

    public byte[] getKey() {
        return mPublicKey;
    }
}
