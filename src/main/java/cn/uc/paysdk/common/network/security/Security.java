/*
 * Package-private contract for encrypting and decrypting bytes under a KeySpec, implemented by
 * AESCipher.
 */
package cn.uc.paysdk.common.network.security;

import java.security.spec.KeySpec;

interface Security {
    public byte[] encrypt(byte data[], KeySpec keyspec) throws Exception;

    public byte[] decrypt(byte data[], KeySpec keyspec) throws Exception;
}
