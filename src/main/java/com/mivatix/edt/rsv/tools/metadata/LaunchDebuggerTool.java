/*
 * Provides launch_debugger by forwarding getDescription, getInputSchema and execute to an
 * AbstractMcpTool created on first use from the protected loader. If creation fails, the class
 * returns a fixed description, an object-only schema, and from execute an {"error": ...} object
 * naming the tool and the reason. A created delegate is kept for all later calls, while a failed
 * attempt is repeated on the next call.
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
public class LaunchDebuggerTool extends AbstractMcpTool {

    /**
     * Set once, under the lock in tryLoadCore; volatile so the lock-free read at the start of that
     * method sees the published delegate.
     */
    private volatile AbstractMcpTool core;
    /**
     * Latest failure reason, reset to null on success; execute reads it without locking.
     */
    private volatile String loadError;

    @Override
    public String getName() {
        return "launch_debugger";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // A Throwable from the delegate is swallowed here, and the fixed text below is used
            // instead.
            try { return c.getDescription(); } catch (Throwable ignored) {}
        }
        return "Полноценная отладка 1С через нативный Eclipse Debug API. "
                + "16 операций: запуск debug-сессии, пошаговое выполнение "
                + "(stepOver/stepInto/stepReturn), управление breakpoints, "
                + "просмотр стека вызовов и переменных, вычисление BSL-выражений. "
                + "(Защищённый инструмент v3.0.0 — требует валидную лицензию.)";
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
        // The delegate's exceptions are not caught and go straight to the caller.
        if (c != null) return c.execute(params);
        return errorJson("launch_debugger недоступен: "
                + (loadError != null ? loadError : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    /**
     * Double-checked locking: the fast path skips the lock once core is set, and the recheck
     * inside the lock keeps two threads from each building a delegate.
     */
    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        if (c != null) return c;
        synchronized (this) {
            if (core != null) return core;
            try {
                // Until the protection layer reports ready, no class is loaded, and the reason
                // records only its state.
                if (!ProtectionBootstrap.isReady()) {
                    loadError = "Protection layer state: "
                            + ProtectionBootstrap.getState();
                    return null;
                }
                Object instance = ProtectionBootstrap.getProtectedLoader()
                        .loadProtectedClass(
                                "com.mivatix.edt.rsv.tools.metadata.LaunchDebuggerCore")
                        .getDeclaredConstructor().newInstance();
                // Rejecting an unexpected type here gives a readable reason instead of a
                // ClassCastException at the cast.
                if (!(instance instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) instance;
                // Clears any reason left by an earlier failed attempt.
                loadError = null;
                return core;
            } catch (Throwable t) {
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
