/*
 * Publishes the "ai_context" tool, whose real implementation is AiContextCore, loaded on first use
 * through ProtectionBootstrap's protected loader. getDescription, getInputSchema and execute each
 * call tryLoadCore first and pass the call to the loaded instance if there is one. Otherwise they
 * fall back to fixed text, a bare object schema, or an error reply built from loadError. A
 * successful load is cached in core for good, while a failed load only records its reason, so
 * every later call tries again.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Thin wrapper that loads {@code AiContextCore} through the protected class loader
 * and delegates all calls to it.
 */
public class AiContextTool extends AbstractMcpTool {

    /**
     * The delegate once loaded, and never reset. It is volatile so the unlocked fast-path read in
     * tryLoadCore sees a fully constructed instance.
     */
    private volatile AbstractMcpTool core;
    /**
     * Why the last load attempt failed. Every failing path sets it and a success clears it, and
     * execute reads it without taking the lock.
     */
    private volatile String loadError;

    @Override
    public String getName() {
        return "ai_context";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // Errors from the delegate are swallowed so that listing tools never fails. The method
            // then returns the fixed placeholder text.
            try { return c.getDescription(); } catch (Throwable ignored) {}
        }
        return "Защищённый инструмент 'ai_context'. Требует валидную лицензию.";
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try { return c.getInputSchema(); } catch (Throwable ignored) {}
        }
        // The fallback schema {"type":"object"} places no constraints on parameters, so calls
        // still reach execute and get the error reply.
        JsonObject s = new JsonObject();
        s.addProperty("type", "object");
        return s;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // Unlike the description and schema paths, exceptions thrown by the delegate's execute
            // propagate unchanged to the caller.
            return c.execute(params);
        }
        return errorJson("Инструмент недоступен: " + (loadError != null ? loadError
                : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    /**
     * Uses double-checked locking: the volatile read avoids the lock once core is set, and the
     * second check inside the lock stops two threads from both creating an instance.
     */
    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool existing = core;
        if (existing != null) {
            return existing;
        }
        synchronized (this) {
            if (core != null) {
                return core;
            }
            try {
                // When the protection layer is not ready, the text reads "Protection layer not
                // ready: <state>" plus " — <last error>" if there is one. Nothing is cached, so a
                // later call retries.
                if (!ProtectionBootstrap.isReady()) {
                    loadError = "Protection layer not ready: "
                            + ProtectionBootstrap.getState()
                            + (ProtectionBootstrap.getLastError() != null
                                ? " — " + ProtectionBootstrap.getLastError()
                                : "");
                    return null;
                }
                Class<?> coreClass = ProtectionBootstrap.getProtectedLoader()
                        .loadProtectedClass(
                                "com.mivatix.edt.rsv.tools.code.AiContextCore");
                // The core class needs a no-argument constructor. Reflection failures and
                // constructor exceptions end up in the catch below.
                Object instance = coreClass.getDeclaredConstructor().newInstance();
                if (instance instanceof AbstractMcpTool t) {
                    core = t;
                    loadError = null;
                    return core;
                }
                loadError = "Core class is not an AbstractMcpTool";
                return null;
            } catch (Throwable e) {
                loadError = PluginIntegrity.loadFailureText(e);
                return null;
            }
        }
    }

    private static JsonObject errorJson(String m) {
        JsonObject r = new JsonObject();
        r.addProperty("error", m);
        return r;
    }
}
