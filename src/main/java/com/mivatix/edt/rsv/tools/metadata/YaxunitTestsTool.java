/*
 * Exposes the yaxunit_tests tool by creating, on first use, an AbstractMcpTool instance from a
 * class loaded through ProtectionBootstrap's protected loader, then forwarding the description,
 * schema and execution calls to it. Every public method first calls tryLoadCore, which caches a
 * successful instance in core or records the reason in loadError. Without a core, getDescription
 * returns DESCRIPTION_BASE, getInputSchema returns a bare object schema, and execute returns JSON
 * with success false and the failure text.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * YaxunitTestsTool - public facade over the protected {@code YaxunitTestsCore}.
 *
 * <p>The actual implementation lives in
 * {@code com.mivatix.edt.rsv.tools.metadata.YaxunitTestsCore}, which is
 * loaded through {@link ProtectionBootstrap#getProtectedLoader()}.</p>
 *
 * <p>The {@link #execute(JsonObject)} method delegates to the loaded core. If
 * the core cannot be loaded the method returns a structured error JSON with
 * the load failure reason.</p>
 */
public class YaxunitTestsTool extends com.mivatix.edt.rsv.tools.AbstractMcpTool
{
    /**
     * Set only by tryLoadCore and never cleared afterwards. It is volatile so that the unlocked
     * first read in tryLoadCore sees a fully published instance.
     */
    private volatile AbstractMcpTool core;
    /**
     * Reason for the last failed load, reset to null after a success. loadFailureMessage reads it
     * without taking the lock.
     */
    private volatile String loadError;

    @Override
    public String getName(){ return "yaxunit_tests"; }

    @Override
    public String getDescription()
    {
        var c = tryLoadCore();
        if (c!=null) {
            // Если core загружен, но c.getDescription() бросает,
            // возвращаем fallback-описание вместо исключения.
            try { return c.getDescription(); }
            catch (Throwable ignored) {}
        }
        // Reached when the core is absent or its getDescription threw.
        return DESCRIPTION_BASE;
    }

    @Override
    public JsonObject getInputSchema()
    {
        var c = tryLoadCore();
        if (c!=null) {
            // Any Throwable from the core's schema is swallowed, so callers always receive some
            // schema object.
            try { return c.getInputSchema(); }
            catch (Throwable ignored) {}
        }
        // Fallback minimal schema for a tool whose core cannot be loaded;
        // execute() will return an explanatory error.
        JsonObject s = new JsonObject();
        s.addProperty("type", "object");
        return s;
    }

    @Override
    public JsonObject execute(JsonObject arguments) throws Exception
    {
        var c = tryLoadCore();
        // Unlike description and schema, exceptions from the core's execute are not caught here
        // and propagate to the caller.
        if (c!=null) return c.execute(arguments);
        return errJson("yaxunit_tests недоступен: " + loadFailureMessage());
    }

    // ======== Loader ========

    private AbstractMcpTool tryLoadCore()
    {
        // Double-checked locking: the volatile field is read once into a local, so the common path
        // skips the monitor.
        var c = core;
        if (c!=null) return c;
        synchronized (this) {
            // Re-checked under the lock so that two threads passing the first check create only
            // one instance.
            if (core!=null) return core;
            try {
                // A not-ready state is not cached, because core stays null and the next call tries
                // again.
                if (!ProtectionBootstrap.isReady()) {
                    loadError = "Protection layer state: " + ProtectionBootstrap.getState();
                    return null;
                }
                var cls = ProtectionBootstrap.getProtectedLoader().loadProtectedClass(
                    "com.mivatix.edt.rsv.tools.metadata.YaxunitTestsCore");
                var ctor = cls.getDeclaredConstructor();
                // Needs a no-argument constructor; a missing one or a constructor failure ends in
                // the catch below.
                var instance = ctor.newInstance();
                if (!(instance instanceof AbstractMcpTool))
                    { loadError="Core class is not an AbstractMcpTool"; return null; }
                core = (AbstractMcpTool)instance;
                loadError = null;
                return core;
            } catch (Throwable t) {
                // Catching Throwable also covers class-loading errors, and core stays null, so
                // every later call retries the load.
                loadError = PluginIntegrity.loadFailureText(t);
                return null;
            }
        }
    }

    private String loadFailureMessage()
    {
        if (loadError!=null) return loadError;
        // Default text for when no failure reason has been recorded.
        return "защищённый класс не загружен (требуется валидная лицензия)";
    }

    private static JsonObject errJson(String msg)
    {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", msg);
        return o;
    }

    /**
     * Plain-Russian description of the YAxUnit test runner, used when the
     * protected core is unavailable.
     */
    private static final String DESCRIPTION_BASE =
        "Запуск юнит-тестов YAxUnit для 1С: стартует 1С через штатную Run Configuration EDT, "
            + "парсит JUnit XML, возвращает Markdown-отчёт. Параметр mode=run|debug — обычный прогон "
            + "или режим отладки с поддержкой breakpoints. Поддерживает фильтры по расширениям, "
            + "модулям, тестам, suites, tags. Pending-механизм для длинных прогонов. "
            + "(Защищённый инструмент — требует валидную лицензию.)";
}
