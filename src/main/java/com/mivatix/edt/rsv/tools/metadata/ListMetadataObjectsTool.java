/*
 * Exposes one MCP tool whose real behaviour lives in a core object created at run time from a
 * class name through the protected loader. getDescription, getInputSchema and execute each call
 * tryLoadCore first. A created core is cached in the core field and reused. Until a core exists,
 * every call retries the load and records the reason for failure in loadError. With no core,
 * description and schema fall back to fixed values, and execute returns an object with an "error"
 * property instead of throwing.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * MCP-обёртка инструмента {@code list_metadata_objects}.
 *
 * <p>Реальная логика живёт в защищённом классе {@code ListMetadataObjectsCore},
 * который загружается лениво через {@link ProtectionBootstrap#getProtectedLoader()}
 * и только когда {@link ProtectionBootstrap#isReady()}. Если класс недоступен,
 * инструмент возвращает JSON-ошибку, а не бросает исключение.
 */
public class ListMetadataObjectsTool extends AbstractMcpTool {

    /** Кеш: найден ли рабочий Core. Volatile — для безопасной публикации. */
    private volatile AbstractMcpTool core;
    /** Кеш последней ошибки загрузки, для понятного сообщения. */
    private volatile String loadError;

    @Override
    public String getName() {
        return "list_metadata_objects";
    }

    @Override
    public String getDescription() {
        // Any Throwable from the core's getDescription is swallowed, so a core that loads but
        // fails here still yields the fixed text below.
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            try {
                return c.getDescription();
            } catch (Throwable t) {
                // fall through
            }
        }
        return "Защищённый инструмент 'list_metadata_objects'. "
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
        // The fallback schema states only that arguments are a JSON object, with no properties and
        // nothing required.
        JsonObject s = new JsonObject();
        s.addProperty("type", "object"); //$NON-NLS-1$ //$NON-NLS-2$
        return s;
    }

    @Override
    public JsonObject execute(JsonObject arguments) throws Exception {
        AbstractMcpTool c = tryLoadCore();
        if (c != null) {
            // Exceptions thrown by the core's execute propagate unchanged; only a missing core is
            // turned into error JSON.
            return c.execute(arguments);
        }
        // The default text covers a null loadError at read time: another thread may have loaded
        // the core and cleared loadError after this call's own attempt failed.
        return errorJson("Инструмент недоступен: "
            + (loadError != null ? loadError
                : "защищённый класс не загружен (требуется валидная лицензия)")); //$NON-NLS-1$
    }

    /**
     * Лениво пытается загрузить защищённый {@code ListMetadataObjectsCore}.
     * При любой неготовности/ошибке возвращает {@code null} (без исключения).
     */
    private AbstractMcpTool tryLoadCore() {
        // Double-checked locking: the volatile field is read once without the lock, then checked
        // again inside it, so racing threads never create two cores.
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
                    // No core is cached on this path, so the next call tries again and succeeds
                    // once the layer reports ready.
                    loadError = "Protection layer not ready: " //$NON-NLS-1$
                        + ProtectionBootstrap.getState()
                        + (ProtectionBootstrap.getLastError() != null
                            ? " — " + ProtectionBootstrap.getLastError() //$NON-NLS-1$
                            : ""); //$NON-NLS-1$
                    return null;
                }
                // The core is found by its fully qualified name at run time, so this class has no
                // compile-time reference to it; lookup failures land in the catch below.
                Class<?> cls = ProtectionBootstrap.getProtectedLoader()
                    .loadProtectedClass(
                        "com.mivatix.edt.rsv.tools.metadata." //$NON-NLS-1$
                            + "ListMetadataObjectsCore"); //$NON-NLS-1$
                // Needs a no-argument constructor; without one NoSuchMethodException is thrown and
                // handled by the catch.
                Object inst = cls.getDeclaredConstructor().newInstance();
                // This check means the cast below cannot throw; an object of another type is
                // rejected and not cached, so every later call repeats the load.
                if (!(inst instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool"; //$NON-NLS-1$
                    return null;
                }
                // The core is published before loadError is cleared; from here on all callers take
                // the unlocked fast path and never reach the lock again.
                this.core = (AbstractMcpTool) inst;
                this.loadError = null;
                return this.core;
            } catch (Throwable t) {
                // Catching Throwable also traps Errors such as linkage failures, so no load
                // problem escapes into getDescription, getInputSchema or execute.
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
