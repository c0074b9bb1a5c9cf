/*
 * Forwards the manage_infobase tool to a core loaded on first use by class name through the
 * protected loader, and reports itself as changing the project. The flag overrides and
 * timeoutAdvice return constants, so they hold even when no core is loaded. getDescription,
 * getInputSchema and execute go through tryLoadCore, which caches the first core it creates. Until
 * then every call retries and records in loadError why it failed. Without a core, execute answers
 * with an "error" object instead of throwing.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Тонкая MCP-обёртка над защищённым {@code ManageInfobaseCore}.
 *
 * <p>Ядро грузится лениво и только через
 * {@link ProtectionBootstrap#getProtectedLoader()}; без него инструмент
 * отдаёт JSON-ошибку, а не исключение.</p>
 */
public class ManageInfobaseTool extends AbstractMcpTool {

    /**
     * Written once, under the lock, when a load succeeds; it is never reset afterwards.
     */
    private volatile AbstractMcpTool core;
    /**
     * The latest load failure text, which execute reads; it is set to null once a core is cached.
     */
    private volatile String loadError;

    @Override
    public String getName() {
        return "manage_infobase";
    }

    @Override
    public boolean changesProject() {
        // Returns true unconditionally, without consulting the core.
        return true;
    }

    @Override
    public boolean reportsBlockingDialogsItself() {
        // Also fixed at true and independent of whether the core has loaded.
        return true;
    }

    @Override
    public String timeoutAdvice() {
        // Fixed text that points to the list operation for checking bindings and bases before any
        // creation or binding is repeated.
        return "Чем проверить: manage_infobase operation=list (привязки и базы) "
            + "— состояние уже могло измениться; повторять создание или привязку "
            + "без проверки нельзя.";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // A Throwable from the loaded core's getDescription is ignored, and the fixed text is
            // returned instead.
            try { return c.getDescription(); } catch (Throwable t) { /* fall */ }
        }
        return "Защищённый инструмент 'manage_infobase'. "
            + "Требует валидную лицензию."; //$NON-NLS-1$
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try { return c.getInputSchema(); } catch (Throwable t) { /* fall */ }
        }
        JsonObject s = new JsonObject();
        // The fallback schema declares only an object type, with no properties.
        s.addProperty("type", "object"); //$NON-NLS-1$ //$NON-NLS-2$
        return s;
    }

    @Override
    public JsonObject execute(JsonObject arguments) throws Exception {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // Exceptions from the core propagate unchanged; a missing core is reported as JSON
            // instead.
            return c.execute(arguments);
        }
        return errorJson("Инструмент недоступен: "
            + (loadError != null ? loadError
                : "защищённый класс не загружен (требуется валидная лицензия)")); //$NON-NLS-1$
    }

    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        // Unlocked read of the volatile field first; the second check under the lock keeps a
        // concurrent caller from creating a second core.
        if (c != null) return c;
        synchronized (this) {
            if (core != null) return core;
            try {
                // Records the bootstrap state plus its last error, when there is one, and returns
                // without caching, so later calls retry.
                if (!ProtectionBootstrap.isReady()) {
                    loadError = "Protection layer not ready: " //$NON-NLS-1$
                        + ProtectionBootstrap.getState()
                        + (ProtectionBootstrap.getLastError() != null
                            ? " — " + ProtectionBootstrap.getLastError() : ""); //$NON-NLS-1$
                    return null;
                }
                Class<?> cls = ProtectionBootstrap.getProtectedLoader()
                    .loadProtectedClass(
                        "com.mivatix.edt.rsv.tools.metadata." //$NON-NLS-1$
                            + "ManageInfobaseCore"); //$NON-NLS-1$
                Object inst = cls.getDeclaredConstructor().newInstance();
                // Rejects an instance of the wrong type before the cast; nothing is cached, so the
                // next call loads again.
                if (!(inst instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool"; //$NON-NLS-1$
                    return null;
                }
                this.core = (AbstractMcpTool) inst;
                this.loadError = null;
                return this.core;
            } catch (Throwable t) {
                // Catches Errors as well as exceptions, so no load failure escapes any public
                // method of this class.
                loadError = PluginIntegrity.loadFailureText(t);
                return null;
            }
        }
    }

    private static JsonObject errorJson(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message); //$NON-NLS-1$
        return o;
    }
}
