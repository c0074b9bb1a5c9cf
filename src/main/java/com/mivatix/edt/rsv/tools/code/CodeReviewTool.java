/*
 * Acts as the entry point for the "code_review" tool, while the actual review logic lives in
 * CodeReviewCore, obtained lazily from ProtectionBootstrap's protected class loader. Each public
 * method first asks tryLoadCore for the delegate and forwards to it when available. When it is
 * missing, the description becomes a fixed summary, the schema a bare object, and execute an
 * {"error": ...} object that includes loadError. Only a successful load is remembered, so after a
 * failure each call retries the bootstrap check and the class load.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Thin AbstractMcpTool wrapper for the protected CodeReviewCore class.
 *
 * It delegates all actual work to CodeReviewCore, which is loaded at runtime
 * through the protected class loader. If the core cannot be loaded,
 * execute() returns an error message.
 */
public class CodeReviewTool extends AbstractMcpTool {

    /**
     * Holds the created delegate permanently once loading succeeds. The volatile modifier
     * publishes it safely to the unlocked read at the start of tryLoadCore.
     */
    private volatile AbstractMcpTool core;
    /**
     * Holds the text of the latest failure and is set to null after a success. It is written under
     * the lock but read without it in execute.
     */
    private volatile String loadError;

    @Override
    public String getName() {
        return "code_review";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // If the delegate throws, the exception is discarded and the static description below
            // is used instead.
            try { return c.getDescription(); } catch (Throwable ignored) {}
        }
        return "Автоматическое код-ревью BSL по стандартам разработки 1С: "
                + "сложность, code smells, нарушения стандартов — то, чего нет "
                + "в нативной валидации EDT. (Защищённый инструмент — требует "
                + "валидную лицензию.)";
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try { return c.getInputSchema(); } catch (Throwable ignored) {}
        }
        // Returns a minimal schema that accepts any object, so clients can still call the tool and
        // receive the unavailability error.
        JsonObject s = new JsonObject();
        s.addProperty("type", "object");
        return s;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // Exceptions raised inside the delegate are not caught here and reach the caller as
            // thrown.
            return c.execute(params);
        }
        // The generic text after the colon is used only when loadError is null at the moment of
        // reading.
        return errorJson("Инструмент недоступен: " + (loadError != null ? loadError
                : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    /**
     * Returns the delegate, or null after recording why it could not be obtained. The fast path
     * skips synchronization once core is non-null.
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
                // A not-ready bootstrap is recorded as its state and optional last error, and null
                // is returned without marking the attempt as final.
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
                                "com.mivatix.edt.rsv.tools.code.CodeReviewCore");
                Object instance = coreClass.getDeclaredConstructor().newInstance();
                // If the loaded class is not an AbstractMcpTool, the instance is discarded and a
                // fixed reason is stored.
                if (instance instanceof AbstractMcpTool t) {
                    core = t;
                    loadError = null;
                    return core;
                }
                loadError = "Core class is not an AbstractMcpTool";
                return null;
            } catch (Throwable e) {
                // Any Throwable, such as a missing class, a failed constructor or a linkage error,
                // is converted to text by PluginIntegrity.loadFailureText.
                loadError = PluginIntegrity.loadFailureText(e);
                return null;
            }
        }
    }

    /**
     * Builds the single-field reply {"error": m} returned when no delegate exists.
     */
    private static JsonObject errorJson(String m) {
        JsonObject r = new JsonObject();
        r.addProperty("error", m);
        return r;
    }
}
