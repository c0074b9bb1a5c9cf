/*
 * Serves the get_platform_docs tool by forwarding calls to an AbstractMcpTool built from a class
 * that ProtectionBootstrap's protected loader supplies, and gives fixed replies when none can be
 * built. Every public method except getName calls tryLoadCore first, so whichever runs first
 * triggers the load. A built instance is cached in core, while a failure only sets loadError, so
 * each later call tries again.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Версия-заглушка.
 *
 * Реальная реализация вынесена в отдельный Core-класс, который
 * загружается через защищённый загрузчик.
 *
 * Если Core не загружен, execute() возвращает JSON с понятной ошибкой вида:
 *     { "error": "Инструмент недоступен: ..." }
 *
 * Имя и schema инструмента остаются видимыми.
 */
public class GetPlatformDocsTool extends AbstractMcpTool {

    /**
     * Written at most once, inside the lock in tryLoadCore; volatile so the unlocked first read
     * there sees a fully assigned reference.
     */
    private volatile AbstractMcpTool core;
    private volatile String loadError;

    @Override
    public String getName() {
        return "get_platform_docs";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try {
                // Any Throwable from the delegate is swallowed, so the tool still has a
                // description when the delegate misbehaves.
                return c.getDescription();
            } catch (Throwable ignored) {
                // ниже — fallback
            }
        }
        return "Защищённый инструмент 'get_platform_docs'. Требует валидную лицензию.";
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
        // Минимальная валидная schema.
        JsonObject schema = new JsonObject();
        // With no delegate, the schema only states that the arguments form a JSON object, and
        // declares no properties.
        schema.addProperty("type", "object");
        return schema;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // Unlike the two methods above, exceptions thrown by the delegate's execute are not
            // caught here and reach the caller.
            return c.execute(params);
        }
        return errorJson("Инструмент недоступен: "
                + (loadError != null ? loadError : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    /**
     * Рефлексивно загружает Core-класс через защищённый загрузчик.
     * Возвращает null, если загрузка не удалась (причина — в loadError).
     */
    private AbstractMcpTool tryLoadCore() {
        // Double-checked locking: the unlocked read serves the common case, and the recheck inside
        // the lock stops two threads from each creating an instance.
        AbstractMcpTool c = core;
        if (c != null) {
            return c;
        }
        synchronized (this) {
            if (core != null) {
                return core;
            }
            try {
                // Nothing is loaded until the protection layer is ready. The reason then reads
                // "Protection layer not ready: <state> — <last error>", and the dash part appears
                // only when getLastError is non-null.
                if (!ProtectionBootstrap.isReady()) {
                    loadError = "Protection layer not ready: "
                            + ProtectionBootstrap.getState()
                            + (ProtectionBootstrap.getLastError() != null
                                ? " — " + ProtectionBootstrap.getLastError() : "");
                    return null;
                }
                Object instance = ProtectionBootstrap.getProtectedLoader()
                        .loadProtectedClass(
                                "com.mivatix.edt.rsv.tools.metadata.GetPlatformDocsCore")
                        .getDeclaredConstructor().newInstance();
                // Checking the type before the cast turns a wrong class into a readable reason
                // instead of a ClassCastException.
                if (!(instance instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) instance;
                loadError = null;
                return core;
            } catch (Throwable t) {
                // Catching Throwable also covers linkage errors from a missing or broken class, so
                // they become a stored reason instead of escaping the tool call.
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
