/*
 * Serves the tool "show_edt_version" through a core instance that is built lazily from a protected
 * class and then reused for every later call. getName answers without touching the loader, while
 * the other public methods depend on tryLoadCore, which records in loadError why loading failed.
 * execute turns that recorded reason into a JSON object with a single "error" property.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Обёртка над {@code GetEdtVersionCore} из защищённого artifact.
 * {@code getName()} читается без загрузки core.
 */
public class GetEdtVersionTool extends AbstractMcpTool {

    private volatile AbstractMcpTool core;
    /**
     * Holds only the latest failure. Each failed attempt overwrites it, and a successful load
     * resets it to null.
     */
    private volatile String loadError;

    @Override
    public String getName() {
        return "show_edt_version";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try { return c.getDescription(); } catch (Throwable ignored) {}
        }
        return "Защищённый инструмент 'show_edt_version'. Требует валидную лицензию.";
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try { return c.getInputSchema(); } catch (Throwable ignored) {}
        }
        // Fallback schema when no core is available: an object with only "type": "object", which
        // declares no parameters.
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        return schema;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) return c.execute(params);
        // The reason recorded by tryLoadCore follows the prefix; the generic text is used only
        // when loadError is null.
        return errorJson("Инструмент недоступен: " + (loadError != null
                ? loadError
                : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        if (c != null) return c;
        synchronized (this) {
            if (core != null) return core;
            try {
                // When the layer is not ready, the reason is its state plus its last error if one
                // exists. For example, state X with no error gives "Protection layer not ready:
                // X". Nothing is instantiated, so the next call checks again.
                if (ProtectionBootstrap.isReady() == false) {
                    loadError = "Protection layer not ready: " + ProtectionBootstrap.getState()
                            + (ProtectionBootstrap.getLastError() != null
                            ? " — " + ProtectionBootstrap.getLastError() : "");
                    return null;
                }
                Class<?> coreClass = ProtectionBootstrap.getProtectedLoader()
                        .loadProtectedClass("com.mivatix.edt.rsv.tools.metadata.GetEdtVersionCore");
                Object obj = coreClass.getDeclaredConstructor().newInstance();
                if (!(obj instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) obj;
                loadError = null;
                return core;
            } catch (Throwable e) {
                loadError = PluginIntegrity.loadFailureText(e);
                return null;
            }
        }
    }

    private static JsonObject errorJson(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("error", msg);
        return r;
    }
}
