/*
 * Gives an HTTPS connection a TLS socket factory from the default trust managers; setup failures
 * are only logged as warnings, and the connection then keeps the factory it had.
 */
package cn.uc.paysdk.common.utils;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLUtils {
    /** Uses the platform's default trust managers, which honour javax.net.ssl.trustStore. */
    public static void setCertificate(HttpsURLConnection conn) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the default trust store.
            tmf.init((java.security.KeyStore) null);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            conn.setSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            android.util.Log.w("SSLUtils", e);
        }
    }
}
