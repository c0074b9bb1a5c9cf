/*
 * Serves the "code_search" tool by delegating to CodeSearchCore, which is loaded on demand through
 * ProtectionBootstrap's protected loader. Every public call goes through tryLoadCore. A loaded
 * delegate handles the request, and without one the tool answers with placeholder text, an empty
 * object schema, or an error object built from loadError. The delegate is created at most once and
 * kept in core, whereas a failure leaves core null so the next call attempts the load again.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Thin wrapper that loads {@code CodeSearchCore} through the protected class loader
 * and delegates all calls to it.
 */
public class CodeSearchTool extends AbstractMcpTool {

    /**
     * The cached delegate, assigned only inside the synchronized block. Being volatile lets
     * readers skip the lock once it is set.
     */
    private volatile AbstractMcpTool core;
    /**
     * The last load failure message, cleared when loading succeeds, and the reason shown by
     * execute.
     */
    private volatile String loadError;

    @Override
    public String getName() {
        return "code_search";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // A throwing delegate does not break tool listing, because the exception is ignored
            // and the placeholder is returned.
            try { return c.getDescription(); } catch (Throwable ignored) {}
        }
        return "Защищённый инструмент 'code_search'. Требует валидную лицензию.";
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try { return c.getInputSchema(); } catch (Throwable ignored) {}
        }
        // With no delegate, this schema allows any object, so the call proceeds to execute and
        // yields the error reply.
        JsonObject s = new JsonObject();
        s.addProperty("type", "object");
        return s;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // Delegate exceptions are passed through to the caller rather than wrapped in an error
            // reply.
            return c.execute(params);
        }
        return errorJson("Инструмент недоступен: " + (loadError != null ? loadError
                : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    /**
     * Loads on first need with a volatile check, then the lock, then a recheck, so concurrent
     * first calls create only one instance.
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
                // Until the bootstrap reports ready, no class is loaded. The state and last error
                // are stored, and the next call checks again.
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
                                "com.mivatix.edt.rsv.tools.code.CodeSearchCore");
                // Instantiates through the no-argument constructor. Any failure here is caught
                // below and recorded.
                Object instance = coreClass.getDeclaredConstructor().newInstance();
                if (instance instanceof AbstractMcpTool t) {
                    core = t;
                    loadError = null;
                    return core;
                }
                loadError = "Core class is not an AbstractMcpTool";
                return null;
            } catch (Throwable e) {
                // Every Throwable is reduced to text by PluginIntegrity.loadFailureText, and the
                // method returns null instead of propagating it.
                loadError = PluginIntegrity.loadFailureText(e);
                return null;
            }
        }
    }

    /**
     * Wraps the message as {"error": m} for the unavailable-tool reply.
     */
    private static JsonObject errorJson(String m) {
        JsonObject r = new JsonObject();
        r.addProperty("error", m);
        return r;
    }
}
