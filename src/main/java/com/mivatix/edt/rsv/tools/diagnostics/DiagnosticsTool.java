/*
 * Exposes a tool named diagnostics whose real behaviour lives in a class loaded through
 * ProtectionBootstrap's protected loader, and only delegates to it. Every public method first
 * calls tryLoadCore, which creates that instance at most once and caches it in a volatile field
 * shared across threads. While the core cannot be loaded, the description and schema fall back to
 * fixed text and a bare object schema, and execute returns a JSON object with an error field
 * instead of throwing.
 */
package com.mivatix.edt.rsv.tools.diagnostics;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

public class DiagnosticsTool extends AbstractMcpTool {

    /**
     * Stays null until a load succeeds and is never cleared afterwards, so later calls skip the
     * lock.
     */
    private volatile AbstractMcpTool core;
    /**
     * Volatile because execute reads it without holding the lock that tryLoadCore writes it under.
     */
    private volatile String loadError;

    @Override public String getName() { return "diagnostics"; }

    @Override public String getDescription() {
        AbstractMcpTool impl = tryLoadCore();
        if (impl != null) {
            // A failure inside the core's own getDescription is swallowed so the static text is
            // still returned.
            try { return impl.getDescription(); } catch (Throwable ignored) { /* fall through */ }
        }
        return "Диагностика 1С: замер производительности кода во время отладки (самые долгие строки и методы), "
                + "технологический журнал платформы (запросы к СУБД, исключения, блокировки) "
                + "и журнал регистрации (что происходило в базе). "
                + "Операции: measureStart, measureStop, measureStatus, measureResults, measureCoverage, measureCallers, "
                + "measureClear, techlogEnable, techlogStatus, techlogAnalyze, techlogDisable, techlogClear, eventlogRead, eventlogSummary, help. "
                + "(Защищённый инструмент — требует валидную лицензию.)";
    }

    @Override public JsonObject getInputSchema() {
        AbstractMcpTool impl = tryLoadCore();
        if (impl != null) {
            try { return impl.getInputSchema(); } catch (Throwable ignored) { /* fall through */ }
        }
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        return schema;
    }

    @Override public JsonObject execute(JsonObject args) throws Exception {
        AbstractMcpTool impl = tryLoadCore();
        // Exceptions from the core's execute reach the caller, unlike those from getDescription
        // and getInputSchema.
        if (impl != null) return impl.execute(args);
        return errorJson("diagnostics недоступен: "
                + (loadError != null ? loadError : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    // Loads the protected implementation once; on failure keeps the reason in loadError.
    private AbstractMcpTool tryLoadCore() {
        // Reads the volatile field once into a local for the lock-free fast path.
        AbstractMcpTool c = core;
        if (c != null) return c;
        synchronized (this) {
            // Checks again under the lock, because another thread may have finished the load while
            // this one waited.
            if (core != null) return core;
            try {
                if (!ProtectionBootstrap.isReady()) {
                    loadError = "Protection layer state: "
                            + ProtectionBootstrap.getState();
                    return null;
                }
                Class<?> clazz = ProtectionBootstrap
                        .getProtectedLoader().loadProtectedClass(
                                "com.mivatix.edt.rsv.tools.diagnostics.DiagnosticsCore");
                // Needs an accessible no-argument constructor; otherwise the exception is caught
                // below and turned into loadError.
                Object inst = clazz.getDeclaredConstructor().newInstance();
                if (!(inst instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) inst;
                loadError = null;
                return core;
            } catch (Throwable t) {
                loadError = PluginIntegrity
                        .loadFailureText(t);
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
