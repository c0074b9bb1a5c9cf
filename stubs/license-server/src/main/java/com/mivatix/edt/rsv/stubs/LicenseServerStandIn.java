/*
 * STAND-IN for the licence server, which is not available here. It listens on loopback at the
 * address of the setting RSV_LICENSE_URL (environment; http://127.0.0.1:8790/license by default,
 * the same default the native stand-in gives the plug-in) and refuses every request of
 * LicenseWebhookClient in the shapes its response classes parse: a POST (activate or trial)
 * gets success=false, a GET (check) gets valid=false. It never grants a licence.
 */
package com.mivatix.edt.rsv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class LicenseServerStandIn {

    public static final String DEFAULT_URL = "http://127.0.0.1:8790/license";

    private LicenseServerStandIn() {}

    /** The address from RSV_LICENSE_URL, or the default. */
    public static URI address() {
        String url = System.getenv("RSV_LICENSE_URL");
        return URI.create(url == null || url.isEmpty() ? DEFAULT_URL : url);
    }

    /** Starts the server on the configured address; stop it with {@code stop(0)}. */
    public static HttpServer start() throws IOException {
        URI uri = address();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(uri.getPath().isEmpty() ? "/" : uri.getPath(), LicenseServerStandIn::refuse);
        server.start();
        return server;
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        String body;
        if ("POST".equals(exchange.getRequestMethod())) {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String what = request.contains("\"action\":\"trial\"")
                    ? "Пробный период на этом компьютере недоступен."
                    : "Код активации не принят.";
            body = "{\"success\":false,\"status\":\"REJECTED\",\"message\":\"" + what + "\"}";
        } else {
            body = "{\"valid\":false,\"status\":\"REJECTED\","
                    + "\"message\":\"Лицензия для этого компьютера не найдена.\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
