/*
 * Forwards the sync_database tool to a core loaded on first use by class name through the
 * protected loader, and returns fixed answers for the flags and timeout advice. getDescription,
 * getInputSchema and execute share tryLoadCore, which caches the first core it manages to create.
 * Until then each call retries and stores the failure text in loadError. With no core, description
 * and schema fall back to fixed values, and execute returns an "error" object instead of throwing.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * MCP-обёртка инструмента {@code sync_database}.
 *
 * <p>Логика обновления базы живёт в защищённом {@code UpdateDatabaseCore},
 * который загружается лениво через {@link ProtectionBootstrap#getProtectedLoader()}.
 * Если класс недоступен, инструмент возвращает JSON-ошибку, а не бросает
 * исключение.
 */
public class UpdateDatabaseTool extends AbstractMcpTool {

    /** Кеш: найден ли рабочий Core. Volatile — для безопасной публикации. */
    private volatile AbstractMcpTool core;
    /** Кеш последней ошибки загрузки, для понятного сообщения. */
    private volatile String loadError;

    @Override
    public String getName() {
        return "sync_database";
    }

    @Override
    public boolean changesProject() {
        // Always true, and independent of whether the core has loaded.
        return true;
    }

    @Override
    public boolean repeatReturnsPendingOutcome() {
        // Always false here, no matter what the loaded core reports.
        return false;
    }

    @Override
    public String timeoutAdvice() {
        // Fixed advice telling the caller to repeat the call with the same parameters to learn the
        // state of the update, rather than start a second update.
        return "Обновление базы продолжается в фоне: повтори sync_database с теми "
            + "же параметрами — ответ придёт с состоянием (в работе, завершено, "
            + "ошибка), а не запустит второе обновление.";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try {
                // Any Throwable from the core's getDescription falls through to the fixed text
                // below.
                return c.getDescription();
            } catch (Throwable t) {
                // fall through
            }
        }
        return "Защищённый инструмент 'sync_database'. "
            + "Требует валидную лицензию."; //$NON-NLS-1$
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try {
                return c.getInputSchema();
            } catch (Throwable t) {
                // fall through
            }
        }
        // A minimal schema that declares only an object type, used when the core is missing or its
        // own schema call throws.
        JsonObject s = new JsonObject();
        s.addProperty("type", "object"); //$NON-NLS-1$ //$NON-NLS-2$
        return s;
    }

    @Override
    public JsonObject execute(JsonObject arguments) throws Exception {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // The core's exceptions reach the caller unchanged; only a failed load is converted to
            // error JSON.
            return c.execute(arguments);
        }
        // The default text is used if loadError is null when read, which can happen when another
        // thread loads the core and clears loadError right after this call's attempt fails.
        return errorJson("Инструмент недоступен: "
            + (loadError != null ? loadError
                : "защищённый класс не загружен (требуется валидная лицензия)")); //$NON-NLS-1$
    }

    /**
     * Лениво пытается загрузить защищённый {@code UpdateDatabaseCore}.
     * При любой неготовности/ошибке возвращает {@code null} (без исключения).
     */
    private AbstractMcpTool tryLoadCore() {
        // Double-checked locking on the volatile field: no lock once a core is cached, and a
        // recheck inside the lock so only one instance is ever stored.
        AbstractMcpTool c = core;
        if (c != null) {
            return c;
        }
        synchronized (this) {
            if (core != null) {
                return core;
            }
            try {
                // Грузим класс только когда защищённый лоадер готов;
                // иначе отдаём ошибку с описанием состояния.
                if (!ProtectionBootstrap.isReady()) {
                    // Only a message is recorded here; nothing is cached, so every later call
                    // checks readiness again.
                    loadError = "Protection layer not ready: " //$NON-NLS-1$
                        + ProtectionBootstrap.getState()
                        + (ProtectionBootstrap.getLastError() != null
                            ? " — " + ProtectionBootstrap.getLastError() //$NON-NLS-1$
                            : ""); //$NON-NLS-1$
                    return null;
                }
                // Loading by name keeps the core out of this class's compile-time dependencies; if
                // the lookup fails, the catch below records why.
                Class<?> cls = ProtectionBootstrap.getProtectedLoader()
                    .loadProtectedClass(
                        "com.mivatix.edt.rsv.tools.metadata." //$NON-NLS-1$
                            + "UpdateDatabaseCore"); //$NON-NLS-1$
                // Requires a no-argument constructor; if it is missing, an exception is thrown and
                // recorded as the load failure.
                Object inst = cls.getDeclaredConstructor().newInstance();
                // The type check means the cast below cannot fail; a rejected instance is dropped
                // and the load is repeated on the next call.
                if (!(inst instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool"; //$NON-NLS-1$
                    return null;
                }
                // Setting core before clearing loadError makes every later call take the unlocked
                // fast path.
                this.core = (AbstractMcpTool) inst;
                this.loadError = null;
                return this.core;
            } catch (Throwable t) {
                // Catching Throwable turns Errors as well as exceptions into failure text, so
                // nothing propagates from loading.
                loadError = PluginIntegrity.loadFailureText(t);
                return null;
            }
        }
    }

    /**
     * Builds a response with a single "error" string property; execute returns it when no core is
     * available.
     */
    private static JsonObject errorJson(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message); //$NON-NLS-1$
        return o;
    }
}
