/*
 * Exposes the rebuild_project tool as a thin proxy whose real work lives in a core class loaded
 * through the loader from ProtectionBootstrap. Every description, schema and execute call first
 * asks tryLoadCore for that core and forwards to it. When the protection layer is not ready or
 * loading fails, the proxy falls back to fixed text, a bare object schema, or an error JSON that
 * carries the recorded reason. The loaded core is cached in a volatile field shared by all
 * threads.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

public class CleanProjectTool extends AbstractMcpTool {

    /**
     * Assigned once, under the monitor, to the first core created and never reset, so later calls
     * skip loading.
     */
    private volatile AbstractMcpTool core;
    /**
     * Reason for the latest failed load, read by execute for its error message and cleared when a
     * load succeeds.
     */
    private volatile String loadError;

    @Override
    public String getName() {
        return "rebuild_project";
    }

    @Override
    public boolean changesProject() {
        return true;
    }

    @Override
    public boolean repeatReturnsPendingOutcome() {
        return false;
    }

    @Override
    public String timeoutAdvice() {
        return "Пересборка уже запущена средой и продолжается сама: повторять вызов не нужно. "
                + "Пока идёт сборка большой конфигурации, остальные вызовы будут ждать её — "
                + "подожди минуту-другую, затем get_validation_errors по нужному объекту.";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool t = tryLoadCore();
        if (t != null) {
            // Any Throwable from the core is swallowed, so a listing of tools still gets the
            // fallback text below.
            try { return t.getDescription(); } catch (Throwable ignored) {}
        }
        return "Защищённый инструмент 'rebuild_project'. Требует валидную лицензию.";
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool t = tryLoadCore();
        if (t != null) {
            try { return t.getInputSchema(); } catch (Throwable ignored) {}
        }
        JsonObject s = new JsonObject();
        s.addProperty("type", "object");
        return s;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpTool t = tryLoadCore();
        if (t != null) return t.execute(params);
        return errorJson("Инструмент недоступен: " + (loadError != null ? loadError : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    /**
     * Failures are not cached: while core is null every call retries the whole load, so a call
     * that failed before the protection layer was ready can succeed later. The second null check
     * inside synchronized stops two threads from both creating a core.
     */
    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        if (c != null) return c;
        synchronized (this) {
            if (core != null) return core;
            try {
                if (!ProtectionBootstrap.isReady()) {
                    loadError = "Protection layer not ready: " + ProtectionBootstrap.getState()
                            + (ProtectionBootstrap.getLastError() != null ? " — " + ProtectionBootstrap.getLastError() : "");
                    return null;
                }
                Class<?> cls = ProtectionBootstrap.getProtectedLoader()
                        .loadProtectedClass("com.mivatix.edt.rsv.tools.metadata.CleanProjectCore");
                Object instance = cls.getDeclaredConstructor().newInstance();
                if (!(instance instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) instance;
                loadError = null;
                return core;
            } catch (Throwable t) {
                loadError = PluginIntegrity.loadFailureText(t);
                return null;
            }
        }
    }

    private static JsonObject errorJson(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        return o;
    }
}
