// Stand-in for the MineHelper licence server, on loopback: every key validation is refused (HTTP 403 with
// a JSON reason) and the panel-open report is acknowledged (204). It grants nothing, to anyone.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer implements AutoCloseable {
    public static final String REFUSAL_REASON = "invalid_key";

    private final HttpServer server;

    private LicenceServer(HttpServer server) {
        this.server = server;
    }

    public static LicenceServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/minehelper-api/v1/client/license/validate", LicenceServer::refuse);
        server.createContext("/minehelper-api/v1/client/panel/open", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return new LicenceServer(server);
    }

    /** The value for api_base in config/minehelper_license.json. */
    public String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/minehelper-api";
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        JsonObject body = new JsonObject();
        body.addProperty("ok", false);
        body.addProperty("access", false);
        body.addProperty("premium", false);
        body.addProperty("reason", REFUSAL_REASON);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(403, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
