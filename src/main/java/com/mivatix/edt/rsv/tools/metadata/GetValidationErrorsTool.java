/*
 * Exposes get_validation_errors by handing getDescription, getInputSchema and execute to a lazily
 * created AbstractMcpTool from the protected loader. When that instance cannot be created, it
 * falls back to a fixed description and a bare object schema. The instance is cached once built,
 * but failures are not, so every call retries the load.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Версия-заглушка.
 *
 * Реальная реализация — в Core-классе, загружаемом через защищённый загрузчик.
 */
public class GetValidationErrorsTool extends AbstractMcpTool {

    /**
     * Written only inside the lock in tryLoadCore; volatile lets the unlocked first read in that
     * method see an instance another thread published.
     */
    private volatile AbstractMcpTool core;
    private volatile String loadError;

    @Override
    public String getName() {
        return "get_validation_errors";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // Any Throwable from the delegate is ignored, and the fixed description below is
            // returned instead.
            try { return c.getDescription(); } catch (Throwable ignored) {}
        }
        return "Маркеры валидации EDT и автофиксы. Возвращает все ошибки, "
                + "предупреждения и подсказки EDT-проверок (включая описание "
                + "проверки и официальные quick fixes), может применить "
                + "автофиксы программно. (Защищённый инструмент v3.0.0 — "
                + "требует валидную лицензию.)";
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
        // Exceptions from the delegate's execute propagate; only a missing delegate is turned into
        // an error object.
        if (c != null) return c.execute(params);
        return errorJson("get_validation_errors недоступен: "
                + (loadError != null ? loadError : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    /**
     * Returns the cached delegate or tries to create one, using double-checked locking so
     * concurrent first callers build at most one instance. On failure it returns null and leaves
     * the reason in loadError.
     */
    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        if (c != null) return c;
        synchronized (this) {
            if (core != null) return core;
            try {
                // The not-ready reason here carries only the getState value.
                if (!ProtectionBootstrap.isReady()) {
                    loadError = "Protection layer state: "
                            + ProtectionBootstrap.getState();
                    return null;
                }
                // The Core class is loaded by its full name and built through its no-argument
                // constructor; a failure in either step lands in the catch below.
                Object instance = ProtectionBootstrap.getProtectedLoader()
                        .loadProtectedClass(
                                "com.mivatix.edt.rsv.tools.metadata.GetValidationErrorsCore")
                        .getDeclaredConstructor().newInstance();
                if (!(instance instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                // The field is assigned only after the type check, so the unlocked fast path never
                // returns an object of the wrong type.
                core = (AbstractMcpTool) instance;
                loadError = null;
                return core;
            } catch (Throwable t) {
                // Catching Throwable also turns linkage errors into a stored reason rather than
                // letting them escape.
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
