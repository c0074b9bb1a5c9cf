/*
 * Makes the tool "get_object_details" available by forwarding every call except getName to a
 * lazily created core obtained from the protection layer. State is limited to two volatile fields,
 * the cached core and the last load error. Writes to them happen while synchronized on this
 * instance, so concurrent first calls produce a single core.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Обёртка над {@code GetObjectDetailsCore} из защищённого artifact.
 * {@code getName()} читается без загрузки core.
 */
public class GetObjectDetailsTool extends AbstractMcpTool {

    private volatile AbstractMcpTool core;
    private volatile String loadError;

    @Override
    public String getName() {
        return "get_object_details";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try { return c.getDescription(); } catch (Throwable ignored) {}
        }
        return "Защищённый инструмент 'get_object_details'. Требует валидную лицензию.";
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
        if (c != null) return c.execute(params);
        return errorJson("Инструмент недоступен: " + (loadError != null
                ? loadError
                : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        // Fast path without locking once the core exists; the local copy avoids reading the
        // volatile field twice.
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
                Class<?> coreClass = ProtectionBootstrap.getProtectedLoader()
                        .loadProtectedClass("com.mivatix.edt.rsv.tools.metadata.GetObjectDetailsCore");
                Object obj = coreClass.getDeclaredConstructor().newInstance();
                // The loaded class must extend AbstractMcpTool. If it does not, the instance is
                // discarded, core stays null and the mismatch is reported through loadError.
                if (!(obj instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) obj;
                // Clears any reason left by an earlier failed attempt, since this load succeeded.
                loadError = null;
                return core;
            } catch (Throwable e) {
                // Catching Throwable covers class-loading errors, reflective exceptions and
                // exceptions thrown by the constructor. PluginIntegrity turns each into the text
                // that execute later reports.
                loadError = PluginIntegrity.loadFailureText(e);
                return null;
            }
        }
    }

    private static JsonObject errorJson(String msg) {
        JsonObject r = new JsonObject();
        // Produces {"error": msg} with no other properties.
        r.addProperty("error", msg);
        return r;
    }
}
