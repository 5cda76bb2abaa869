/* Stand-in for the anti-addiction service: a plain HTTP server on a free local port that answers
 * each online-time report from its online_time against a limit in seconds. */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AntiService {
    private final HttpServer server;
    public int reports = 0;

    public AntiService(final long limitSeconds) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/report", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply;
            if (body.matches("(.*&)?online_time=\\d+(&.*)?")) {
                reports++;
                long online = Long.parseLong(body.replaceAll("(.*&)?online_time=(\\d+).*", "$2"));
                boolean over = online >= limitSeconds;
                reply = "{\"state\":1,\"data\":{\"needStop\":" + over + ",\"show\":" + over
                        + ",\"focus\":true,\"url\":\"" + pageUrl() + "\"}}";
            } else {
                reply = "{\"state\":0,\"msg\":\"online_time is missing\"}";
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            byte[] out = "<html><body>Time to rest</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    public String reportUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/report";
    }

    public String pageUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/page";
    }

    public void stop() {
        server.stop(0);
    }
}
