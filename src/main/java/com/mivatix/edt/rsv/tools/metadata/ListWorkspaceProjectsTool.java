/*
 * Wraps the list_workspace_projects tool around a core loaded on first use by class name through
 * the protected loader. tryLoadCore caches the core once created; until then every call retries
 * and stores the failure reason. Description and schema fall back to fixed values, and execute
 * returns an "error" object instead of throwing when no core exists.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

public class ListWorkspaceProjectsTool extends AbstractMcpTool {

    /**
     * Null until a load succeeds; it is written only inside the lock and never reset, so once set
     * it stays for the life of this object.
     */
    private volatile AbstractMcpTool core;
    /**
     * Holds the reason the latest load attempt failed; it is cleared on success and read by
     * execute to build its message.
     */
    private volatile String loadError;

    @Override
    public String getName() {
        return "list_workspace_projects";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // A failure inside the core's getDescription is swallowed, and the fixed text below is
            // used instead.
            try { return c.getDescription(); } catch (Throwable t) { }
        }
        return "Защищённый инструмент 'list_workspace_projects'. "
            + "Требует валидную лицензию.";
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try { return c.getInputSchema(); } catch (Throwable t) { }
        }
        JsonObject s = new JsonObject();
        // A bare object schema with no properties, so any argument object is described as
        // acceptable.
        s.addProperty("type", "object");
        return s;
    }

    @Override
    public JsonObject execute(JsonObject arguments) throws Exception {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // Exceptions from the core propagate to the caller; only the absence of a core
            // produces error JSON.
            return c.execute(arguments);
        }
        return errorJson("Инструмент недоступен: "
            + (loadError != null ? loadError
                : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        // The fast path skips the lock once a core is cached; the repeated check inside the lock
        // stops two threads from both instantiating it.
        if (c != null) return c;
        synchronized (this) {
            if (core != null) return core;
            try {
                // While the protection layer is not ready, only the state and optional last error
                // are recorded, and nothing is cached.
                if (!ProtectionBootstrap.isReady()) {
                    loadError = "Protection layer not ready: "
                        + ProtectionBootstrap.getState()
                        + (ProtectionBootstrap.getLastError() != null
                            ? " — " + ProtectionBootstrap.getLastError() : "");
                    return null;
                }
                Class<?> cls = ProtectionBootstrap.getProtectedLoader()
                    .loadProtectedClass(
                        "com.mivatix.edt.rsv.tools.metadata."
                            + "ListWorkspaceProjectsCore");
                Object inst = cls.getDeclaredConstructor().newInstance();
                if (!(inst instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                this.core = (AbstractMcpTool) inst;
                this.loadError = null;
                return this.core;
            } catch (Throwable t) {
                // Any Throwable, Errors included, becomes failure text, so callers never see an
                // exception from loading.
                loadError = PluginIntegrity.loadFailureText(t);
                return null;
            }
        }
    }

    private static JsonObject errorJson(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }
}
