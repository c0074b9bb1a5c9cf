/*
 * Provides the tool "get_form_image" as a thin proxy whose real behaviour comes from a core tool
 * instantiated reflectively from a class supplied by the protection layer's loader. The first
 * successful tryLoadCore fixes that instance for the object's lifetime. Until then, each
 * description, schema or execute call attempts the load again and uses a fallback if it fails.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Обёртка над {@code GetFormImageCore} из защищённого artifact.
 * {@code getName()} читается без загрузки core.
 */
public class GetFormImageTool extends AbstractMcpTool {

    private volatile AbstractMcpTool core;
    private volatile String loadError;

    @Override
    public String getName() {
        return "get_form_image";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // Falls through to the fixed text if the core's getDescription throws anything,
            // including errors.
            try { return c.getDescription(); } catch (Throwable ignored) {}
        }
        return "Защищённый инструмент 'get_form_image'. Требует валидную лицензию.";
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // Same fallback for the schema: a core that throws yields the minimal object schema
            // built below.
            try { return c.getInputSchema(); } catch (Throwable ignored) {}
        }
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        return schema;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) return c.execute(params);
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
                if (ProtectionBootstrap.isReady() == false) {
                    loadError = "Protection layer not ready: " + ProtectionBootstrap.getState()
                            + (ProtectionBootstrap.getLastError() != null
                            ? " — " + ProtectionBootstrap.getLastError() : "");
                    return null;
                }
                // The class is named by a string and loaded through the protected loader, so this
                // wrapper has no compile-time reference to the core class.
                Class<?> coreClass = ProtectionBootstrap.getProtectedLoader()
                        .loadProtectedClass("com.mivatix.edt.rsv.tools.metadata.GetFormImageCore");
                // Needs a no-argument constructor that can be invoked; otherwise the reflective
                // exception is caught below and becomes loadError.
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
