/*
 * Exposes a tool named git that reports it changes the project, with the real work done by a class
 * obtained from ProtectionBootstrap's protected loader. Each public method calls tryLoadCore,
 * which creates that instance at most once under a lock and caches it in a volatile field. If
 * loading fails, the description and schema fall back to fixed values and execute returns a JSON
 * error object carrying the recorded reason. The name, changesProject and timeoutAdvice answers
 * never depend on the core.
 */
package com.mivatix.edt.rsv.tools.git;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

public class GitTool extends AbstractMcpTool {

    /**
     * Null until the first successful load; once set it is reused for every later call.
     */
    private volatile AbstractMcpTool core;
    private volatile String loadError;

    @Override public String getName() { return "git"; }

    /**
     * Returns true even when the core could not be loaded.
     */
    @Override public boolean changesProject() { return true; }

    /**
     * Gives fixed text, so it stays available when the core is missing.
     */
    @Override public String timeoutAdvice() {
        return "Чем проверить: git operation=status и operation=log — снимок, "
                + "восстановление или слияние либо уже в журнале, либо ещё идут "
                + "в фоне (на большом проекте commit продолжается сам).";
    }

    @Override public String getDescription() {
        AbstractMcpTool impl = tryLoadCore();
        if (impl != null) {
            try { return impl.getDescription(); } catch (Throwable ignored) { /* fall through */ }
        }
        return "Защищённый инструмент 'git'. Требует валидную лицензию.";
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
        if (impl != null) return impl.execute(args);
        return errorJson("Инструмент недоступен: "
                + (loadError != null ? loadError : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    // Loads the protected implementation once; on failure keeps the reason in loadError.
    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        if (c != null) return c;
        synchronized (this) {
            // Repeats the null check under the lock so two threads cannot both create an instance.
            if (core != null) return core;
            try {
                if (!ProtectionBootstrap.isReady()) {
                    loadError = "Protection layer not ready: "
                            + ProtectionBootstrap.getState()
                            + (ProtectionBootstrap.getLastError() != null
                                ? " — " + ProtectionBootstrap.getLastError()
                                : "");
                    return null;
                }
                Class<?> clazz = ProtectionBootstrap
                        .getProtectedLoader().loadProtectedClass(
                                "com.mivatix.edt.rsv.tools.git.GitCore");
                Object inst = clazz.getDeclaredConstructor().newInstance();
                // Guards the cast below: a loaded class of another type is reported instead of
                // causing a ClassCastException.
                if (!(inst instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) inst;
                // Clears any reason left by an earlier failed attempt once a retry succeeds.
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
