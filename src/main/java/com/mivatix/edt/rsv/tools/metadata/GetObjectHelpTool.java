/*
 * Offers the tool "get_object_help", whose description, input schema and execution are taken from
 * a core tool loaded on demand from the protection layer's class loader. Until that load works,
 * the wrapper still answers with a fixed description, a schema of bare type object, and an error
 * object naming why the core is unavailable. Only a successful load is remembered.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Обёртка над {@code GetObjectHelpCore} из защищённого artifact.
 * {@code getName()} читается без загрузки core.
 */
public class GetObjectHelpTool extends AbstractMcpTool {

    /**
     * Null until the first successful load. Once set, tryLoadCore returns it without locking and
     * without consulting ProtectionBootstrap again.
     */
    private volatile AbstractMcpTool core;
    private volatile String loadError;

    @Override
    public String getName() {
        return "get_object_help";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        // Calling tryLoadCore here means even a description request may trigger class loading,
        // which getName avoids by returning a constant.
        if (c != null) {
            try { return c.getDescription(); } catch (Throwable ignored) {}
        }
        return "Защищённый инструмент 'get_object_help'. Требует валидную лицензию.";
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
        // Errors from the core pass through unchanged, while a core that is not loaded yields a
        // normal return value rather than an exception.
        if (c != null) return c.execute(params);
        return errorJson("Инструмент недоступен: " + (loadError != null
                ? loadError
                : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        if (c != null) return c;
        // Locking on this object serializes load attempts per wrapper, so a slow first load blocks
        // other threads that also find core null.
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
                        .loadProtectedClass("com.mivatix.edt.rsv.tools.metadata.GetObjectHelpCore");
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
