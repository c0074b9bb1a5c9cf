/*
 * /admin: the administrative state of the server, in admin mode only (the system property
 * edt.rsv.admin=true); outside it every request is refused. The state is what the server's own
 * parts know and nothing else exposes: the protection layer's state and last error, the licence
 * status at start, the registered tools, the calls PendingWork holds, and the blocking dialogs and
 * waiting threads ModalDialogProbe sees.
 */
package com.mivatix.edt.rsv.bootstrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.Activator;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.AdminHandler;
import com.mivatix.edt.rsv.server.McpHandler;
import com.mivatix.edt.rsv.server.McpToolRegistry;
import com.mivatix.edt.rsv.server.ModalDialogProbe;
import com.mivatix.edt.rsv.tools.IMcpTool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class AdminHandlerCore implements HttpHandler {

    public AdminHandlerCore() {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject out = new JsonObject();
        int status = 200;
        if (!Boolean.getBoolean(AdminHandler.ADMIN_ENABLED_PROPERTY)) {
            status = 403;
            out.addProperty("error", "admin_disabled");
            out.addProperty("message", "Административный режим выключен (-D" + AdminHandler.ADMIN_ENABLED_PROPERTY + "=true).");
        } else {
            JsonObject protection = new JsonObject();
            protection.addProperty("state", String.valueOf(ProtectionBootstrap.getState()));
            protection.addProperty("lastError", ProtectionBootstrap.getLastError());
            protection.addProperty("lastErrorCode", ProtectionBootstrap.getLastErrorCode());
            out.add("protection", protection);
            Activator activator = Activator.getDefault();
            out.addProperty("licenseStatusAtStart", activator == null ? null : String.valueOf(activator.getLicenseStatusAtStart()));
            JsonArray tools = new JsonArray();
            McpToolRegistry registry = McpToolRegistry.existingInstance();
            if (registry != null) {
                for (IMcpTool tool : registry.getAllTools()) tools.add(tool.getName());
            }
            out.add("tools", tools);
            out.add("pendingCalls", McpHandler.pendingCalls());
            JsonArray dialogs = ModalDialogProbe.blockingDialogs();
            out.add("blockingDialogs", dialogs == null ? new JsonArray() : dialogs);
            JsonArray waiting = new JsonArray();
            ModalDialogProbe.threadsAwaitingInterface().forEach(waiting::add);
            out.add("threadsAwaitingInterface", waiting);
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
