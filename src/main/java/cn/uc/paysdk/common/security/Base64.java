/*
 * Encodes with java.util.Base64's basic alphabet and decodes trimmed text with its MIME decoder,
 * rethrowing a decode IllegalArgumentException as the checked Base64DecoderException.
 */
package cn.uc.paysdk.common.security;

public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getMimeDecoder().decode(s.trim());
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
