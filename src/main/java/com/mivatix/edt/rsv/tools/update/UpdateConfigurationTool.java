/*
 * Exposes the update_configuration tool as a thin shell around a core AbstractMcpTool, which it
 * loads on first use from a class obtained through ProtectionBootstrap's protected loader. Every
 * public method first calls tryLoadCore, which caches a successful instance in core or records the
 * reason in loadError. It then forwards description, schema and execution to that core. When the
 * core cannot be obtained, it answers with DESCRIPTION_BASE, a bare object schema, or an error
 * object. The tool declares that it changes the project and that a repeat after a client timeout
 * does not return a pending outcome. Its timeout advice points the caller to operation=status.
 */
package com.mivatix.edt.rsv.tools.update;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * UpdateConfigurationTool - public facade over the protected {@code UpdateConfigurationCore}.
 *
 * <p>The actual implementation lives in
 * {@code com.mivatix.edt.rsv.tools.update.UpdateConfigurationCore},
 * which is loaded through {@link ProtectionBootstrap#getProtectedLoader()}.</p>
 */
public class UpdateConfigurationTool extends AbstractMcpTool
{
    @Override public String getName(){ return "update_configuration"; }

    /** Мутирует проект. */
    @Override public boolean changesProject(){ return true; }

    /** Повтор при таймауте клиента не возвращает pending-результат. */
    @Override public boolean repeatReturnsPendingOutcome(){ return false; }

    /**
     * Прогресс update_configuration — через operation=status того же
     * инструмента.
     */
    @Override public String timeoutAdvice(){
        // The advice tells callers to poll status rather than start again, because the timeout
        // override says a repeat does not return the pending result.
        return "Чем проверить: update_configuration operation=status — сравнение и объединение идут в фоне, "
            + "повторный запуск поверх идущего не нужен.";
    }
    /**
     * Set only by tryLoadCore and never cleared afterwards. It is volatile so that the unlocked
     * read sees a fully constructed instance.
     */
    private volatile AbstractMcpTool core;
    /**
     * Reason for the last failed load, cleared on success and read by loadFailureMessage without
     * locking.
     */
    private volatile String loadError;

    @Override
    public String getDescription()
    {
        var c = tryLoadCore();
        if (c!=null) {
            // См. YaxunitTestsTool.getDescription: исключение из
            // c.getDescription() заменяется fallback-описанием.
            try { return c.getDescription(); }
            catch (Throwable ignored) {}
        }
        // Used both when the core is missing and when its getDescription threw.
        return DESCRIPTION_BASE;
    }

    @Override
    public JsonObject getInputSchema()
    {
        var c = tryLoadCore();
        if (c!=null) {
            // A Throwable from the core is swallowed, and the minimal schema below is returned
            // instead.
            try { return c.getInputSchema(); }
            catch (Throwable ignored) {}
        }
        JsonObject s = new JsonObject();
        s.addProperty("type", "object");
        return s;
    }

    @Override
    public JsonObject execute(JsonObject arguments) throws Exception
    {
        var c = tryLoadCore();
        // Exceptions thrown by the core's execute propagate unchanged to the caller.
        if (c!=null) return c.execute(arguments);
        return errJson("update_configuration недоступен: " + loadFailureMessage());
    }

    // ======== Loader ========

    private AbstractMcpTool tryLoadCore()
    {
        var c = core;
        if (c!=null) return c;
        synchronized (this) {
            // Second check under the lock keeps concurrent first calls from constructing two
            // cores.
            if (core!=null) return core;
            try {
                // The not-ready state is recorded but not cached, so a later call retries once the
                // layer becomes ready.
                if (!ProtectionBootstrap.isReady()) {
                    loadError = "Protection layer state: " + ProtectionBootstrap.getState();
                    return null;
                }
                var cls = ProtectionBootstrap.getProtectedLoader().loadProtectedClass(
                    "com.mivatix.edt.rsv.tools.update.UpdateConfigurationCore");
                var ctor = cls.getDeclaredConstructor();
                // Reflection requires a no-argument constructor; any failure here is handled by
                // the catch below.
                var instance = ctor.newInstance();
                if (!(instance instanceof AbstractMcpTool))
                    { loadError="Core class is not an AbstractMcpTool"; return null; }
                core = (AbstractMcpTool)instance;
                loadError = null;
                return core;
            } catch (Throwable t) {
                // core stays null after any Throwable, so the load is attempted again on the next
                // call.
                loadError = PluginIntegrity.loadFailureText(t);
                return null;
            }
        }
    }

    private String loadFailureMessage()
    {
        if (loadError!=null) return loadError;
        return "защищённый класс не загружен (требуется валидная лицензия архитектора)";
    }

    private static JsonObject errJson(String msg)
    {
        JsonObject o = new JsonObject();
        // Unlike errJson in YaxunitTestsTool, no success flag is added; the object holds only the
        // error field.
        o.addProperty("error", msg);
        return o;
    }

    /**
     * Plain-Russian description of the configuration update / merge
     * tool, used when the protected core is unavailable.
     */
    private static final String DESCRIPTION_BASE =
        "Обновление и объединение конфигураций 1С: обновление на новый релиз поставщика по полному "
            + "файлу конфигурации (с контролем допустимости прыжка версий — её определяет поставщик), "
            + "сравнение и объединение конфигураций и расширений с инвентаризацией различий и "
            + "управляемыми правилами слияния. Требует 1С:EDT 2026.1 или новее. "
            + "(Защищённый инструмент — требует валидную лицензию, профиль «Архитектор Про».)";
}
