/*
 * Serves the list_applications tool through an AbstractMcpTool that tryLoadCore builds from a
 * class supplied by ProtectionBootstrap's protected loader. getDescription, getInputSchema and
 * execute each try the load first, and fall back to fixed text, an object-only schema or an error
 * object when it fails. A successful instance is cached in core, but failures are not, so each
 * later call retries.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Версия-заглушка.
 *
 * Реальная реализация вынесена в Core-класс, загружаемый через
 * защищённый загрузчик.
 */
public class ListApplicationsTool extends AbstractMcpTool {

    /**
     * Assigned only under the lock in tryLoadCore; volatile so the unlocked read there sees a
     * fully published reference.
     */
    private volatile AbstractMcpTool core;
    /**
     * Reason for the latest failed load, or null once a load succeeds; read by execute without the
     * lock.
     */
    private volatile String loadError;

    @Override
    public String getName() {
        return "list_applications";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try {
                // Any Throwable from the delegate is caught so the tool listing still gets the
                // fallback text.
                return c.getDescription();
            } catch (Throwable ignored) {
                // ниже — fallback
            }
        }
        return "Защищённый инструмент 'list_applications'. Требует валидную лицензию.";
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try {
                return c.getInputSchema();
            } catch (Throwable ignored) {
                // ниже — fallback
            }
        }
        JsonObject schema = new JsonObject();
        // With no delegate, the schema only says the arguments are a JSON object, and lists no
        // properties.
        schema.addProperty("type", "object");
        return schema;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // Delegate exceptions are not caught here, unlike in the two methods above.
            return c.execute(params);
        }
        return errorJson("Инструмент недоступен: "
                + (loadError != null ? loadError : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    /**
     * Returns the cached delegate or builds it with double-checked locking, so concurrent first
     * calls create at most one instance; returns null with the reason in loadError otherwise.
     */
    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        if (c != null) {
            return c;
        }
        synchronized (this) {
            if (core != null) {
                return core;
            }
            try {
                // The not-ready reason appends " — " and getLastError only when that value is
                // non-null.
                if (!ProtectionBootstrap.isReady()) {
                    loadError = "Protection layer not ready: "
                            + ProtectionBootstrap.getState()
                            + (ProtectionBootstrap.getLastError() != null
                                ? " — " + ProtectionBootstrap.getLastError() : "");
                    return null;
                }
                // Loading by full name and calling the no-argument constructor can fail in several
                // ways; all of them end in the catch below.
                Object instance = ProtectionBootstrap.getProtectedLoader()
                        .loadProtectedClass(
                                "com.mivatix.edt.rsv.tools.metadata.ListApplicationsCore")
                        .getDeclaredConstructor().newInstance();
                if (!(instance instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) instance;
                loadError = null;
                return core;
            } catch (Throwable t) {
                // Catching Throwable also turns linkage errors into a stored reason instead of
                // letting them escape the tool call.
                loadError = PluginIntegrity.loadFailureText(t);
                return null;
            }
        }
    }

    private static JsonObject errorJson(String message) {
        JsonObject obj = new JsonObject();
        obj.addProperty("error", message);
        return obj;
    }
}
