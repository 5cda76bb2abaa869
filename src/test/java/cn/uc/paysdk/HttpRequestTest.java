/*
 * Runs HttpRequest.post against local JDK HTTP and HTTPS servers; the shared handler records each
 * body with its User-Agent and X-Game headers, optionally sleeps, then answers 200 ok. One test
 * covers plain and TLS round trips, request reuse and a stopped server. The other checks four
 * failures, each with its own code: no URL, a refused connection, a shutdown mid-request and no
 * active network.
 */
package cn.uc.paysdk;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import cn.uc.paysdk.common.network.http.HttpRequest;
import cn.uc.paysdk.common.network.http.HttpResponse;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private Application app;
    /**
     * Appended from server handler threads and read by the test once a post has returned, one
     * entry per received request.
     */
    private final List<String> seen = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    private HttpServer serve(HttpServer server, final long delayMillis) {
        // The / context catches every path, so a URL needs only the scheme, host and port.
        server.createContext("/", exchange -> {
            seen.add(new String(exchange.getRequestBody().readAllBytes()) + "|"
                    + exchange.getRequestHeaders().getFirst("User-Agent") + "|"
                    + exchange.getRequestHeaders().getFirst("X-Game"));
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                return;
            }
            byte[] reply = "ok".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    private String url(String scheme, HttpServer server) {
        // The host name localhost matches the certificate's SAN, while the servers bind to the
        // loopback address by IP.
        return scheme + "://localhost:" + server.getAddress().getPort() + "/";
    }

    private void assertPosted(String url) {
        HttpResponse resp = new HttpRequest(app).setUrl(url).setUA("host-ua").setHeaderField("X-Game", "g1")
                .post("body".getBytes(), "text/plain");
        assertEquals(200, resp.getCode());
        assertEquals("ok", new String(resp.getData()));
        assertEquals("body|host-ua|g1", seen.get(seen.size() - 1));
    }

    @Test
    public void postsOverHttpAndHttps() throws Exception {
        InetSocketAddress local = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        HttpServer http = serve(HttpServer.create(local, 0), 0);
        assertPosted(url("http", http));
        // The same request object is posted again after a success, then once more after the server
        // stops, when it must report ERR_NETWORK.
        HttpRequest reused = new HttpRequest(app).setUrl(url("http", http));
        assertEquals(200, reused.post(new byte[0], "text/plain").getCode());
        http.stop(0);
        assertEquals(HttpResponse.ERR_NETWORK, reused.post(new byte[0], "text/plain").getCode());

        File store = new File(app.getCacheDir(), "test.p12");
        // keytool from the running JDK writes a self-signed RSA pair for localhost into a PKCS12
        // store; waitFor makes sure the file exists before it is loaded.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start().waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the generated certificate and
        // requests no client certificate.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(local, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(https, 0);
        // These process-wide properties make default trust managers accept the self-signed server
        // certificate, since the trust store is that same file.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        assertPosted(url("https", https));
        https.stop(0);
    }

    @Test
    public void failuresGiveTheirOwnCodes() throws Exception {
        assertEquals(HttpResponse.ERR_NO_URL, new HttpRequest(app).post(new byte[0], "text/plain").getCode());
        int closedPort;
        // Closing the socket at once frees its port, which then very likely refuses connections,
        // so the post must give ERR_NETWORK.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        assertEquals(HttpResponse.ERR_NETWORK, new HttpRequest(app).setUrl("http://localhost:" + closedPort + "/")
                .post(new byte[0], "text/plain").getCode());

        // The 3000 ms handler delay keeps the post blocked when shutdown is called 500 ms in from
        // another thread, and that post must return ERR_CANCEL.
        HttpServer slow = serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), 3000);
        final HttpRequest request = new HttpRequest(app).setUrl(url("http", slow));
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            request.shutdown();
        }).start();
        assertEquals(HttpResponse.ERR_CANCEL, request.post(new byte[0], "text/plain").getCode());
        slow.stop(0);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network must give NO_NETWORK even though the URL points at a stopped
        // server, so the network check comes before any connection.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(HttpResponse.NO_NETWORK, new HttpRequest(app).setUrl(url("http", slow)).post(new byte[0], "x").getCode());
    }
}
