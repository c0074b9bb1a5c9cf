/*
 * Serves the export_object tool by delegating to a core instance that tryLoadCore creates
 * reflectively from the ProtectionBootstrap loader and caches after the first success. Until a
 * core exists, descriptions and schemas come from fixed fallbacks and execute returns an error
 * object. Each call retries the load, so the tool starts working once the protection layer becomes
 * ready.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

public class ExportObjectTool extends AbstractMcpTool {

    /**
     * Volatile, so a core published under the lock is seen by the unsynchronized fast-path read.
     */
    private volatile AbstractMcpTool core;
    private volatile String loadError;

    @Override
    public String getName() {
        return "export_object";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool t = tryLoadCore();
        if (t != null) {
            try { return t.getDescription(); } catch (Throwable ignored) {}
        }
        return "Защищённый инструмент 'export_object'. Требует валидную лицензию.";
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool t = tryLoadCore();
        if (t != null) {
            try { return t.getInputSchema(); } catch (Throwable ignored) {}
        }
        JsonObject s = new JsonObject();
        s.addProperty("type", "object");
        return s;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpTool t = tryLoadCore();
        // Forwards params as is; the core's exceptions are not caught.
        if (t != null) return t.execute(params);
        return errorJson("Инструмент недоступен: " + (loadError != null ? loadError : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        if (c != null) return c;
        synchronized (this) {
            if (core != null) return core;
            try {
                if (!ProtectionBootstrap.isReady()) {
                    // The message carries the state and, when present, the last error, e.g.
                    // "Protection layer not ready: <state> — <error>".
                    loadError = "Protection layer not ready: " + ProtectionBootstrap.getState()
                            + (ProtectionBootstrap.getLastError() != null ? " — " + ProtectionBootstrap.getLastError() : "");
                    return null;
                }
                Class<?> cls = ProtectionBootstrap.getProtectedLoader()
                        .loadProtectedClass("com.mivatix.edt.rsv.tools.metadata.ExportObjectCore");
                // Requires a no-argument constructor; a missing or failing one throws into the
                // catch below and becomes loadError.
                Object instance = cls.getDeclaredConstructor().newInstance();
                if (!(instance instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) instance;
                loadError = null;
                return core;
            } catch (Throwable t) {
                loadError = PluginIntegrity.loadFailureText(t);
                return null;
            }
        }
    }

    private static JsonObject errorJson(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        return o;
    }
}
