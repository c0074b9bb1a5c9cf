/*
 * Serves the tool "get_config_properties" by delegating to a core tool created on first use from a
 * class loaded through ProtectionBootstrap's protected loader. getDescription, getInputSchema and
 * execute each call tryLoadCore first. When it yields null, they fall back to fixed text, a bare
 * object schema or an error object. The core and the text of the last load failure live in
 * volatile fields shared by all callers.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Обёртка над {@code GetConfigPropertiesCore} из защищённого artifact.
 * {@code getName()} читается без загрузки core.
 */
public class GetConfigPropertiesTool extends AbstractMcpTool {

    /**
     * Written once inside the lock and never cleared. Because it is volatile, the unlocked read in
     * tryLoadCore sees either null or a fully constructed instance.
     */
    private volatile AbstractMcpTool core;
    private volatile String loadError;

    @Override
    public String getName() {
        return "get_config_properties";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // A throw from the core is swallowed, so the caller still gets the fixed description
            // below.
            try { return c.getDescription(); } catch (Throwable ignored) {}
        }
        return "Защищённый инструмент 'get_config_properties'. Требует валидную лицензию.";
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try { return c.getInputSchema(); } catch (Throwable ignored) {}
        }
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        return schema;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpTool c = tryLoadCore();
        // Exceptions from the core's execute are not caught and reach the caller; only a core that
        // could not be loaded becomes an error object.
        if (c != null) return c.execute(params);
        return errorJson("Инструмент недоступен: " + (loadError != null
                ? loadError
                : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        if (c != null) return c;
        synchronized (this) {
            // Second check under the lock: a thread that waited here while another finished
            // loading returns that instance instead of building another.
            if (core != null) return core;
            try {
                if (ProtectionBootstrap.isReady() == false) {
                    loadError = "Protection layer not ready: " + ProtectionBootstrap.getState()
                            + (ProtectionBootstrap.getLastError() != null
                            ? " — " + ProtectionBootstrap.getLastError() : "");
                    return null;
                }
                Class<?> coreClass = ProtectionBootstrap.getProtectedLoader()
                        .loadProtectedClass("com.mivatix.edt.rsv.tools.metadata.GetConfigPropertiesCore");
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
