/*
 * Answers every request routed to it with a fixed JSON 404 body pointing clients to POST /mcp,
 * with a wildcard CORS header so browser clients can read the reply.
 */
package com.mivatix.edt.rsv.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Ответ 404 с подсказкой, что запросы JSON-RPC идут на POST /mcp.
 */
public class NotFoundHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        
        String response = "{\"error\":\"not_found\",\"message\":\"This MCP server does not require authentication. Use POST /mcp for JSON-RPC.\"}";
        
        byte[] bytes = response.getBytes("UTF-8");
        // The length sent is the UTF-8 byte count, not the string length, so the body has to be
        // encoded before the headers go out.
        exchange.sendResponseHeaders(404, bytes.length);
        
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
