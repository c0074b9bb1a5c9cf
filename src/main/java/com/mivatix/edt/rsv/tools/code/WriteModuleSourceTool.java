/*
 * Wraps write_module_source, a tool that changes the project. Its logic lives in a core class that
 * is loaded through ProtectionBootstrap the first time the description, schema or execute is
 * needed. getName, changesProject and timeoutAdvice answer without loading anything. The other
 * methods delegate through tryLoadCore and fall back to a stub description, a bare object schema
 * or an error object built from loadError. Loading uses double-checked locking on this wrapper and
 * is retried on every call until it succeeds.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Публичная обёртка инструмента write_module_source (запись BSL в модуль).
 *
 * <p>Логика находится в защищённом классе, загружаемом через защищённый загрузчик.
 *
 * <h2>Lazy core loading</h2>
 * The core is loaded <b>lazily, on first call</b>. If the protection layer is not ready or the
 * core load fails, the wrapper serves a stub description, a minimal schema and an error naming
 * the reason. Once the core is loaded, all delegation methods forward to it.
 */
public class WriteModuleSourceTool extends AbstractMcpTool
{
    /**
     * Volatile so that the unlocked read in tryLoadCore sees an instance fully constructed by the
     * thread that loaded it.
     */
    private volatile AbstractMcpTool core;
    /**
     * Last load failure reason, or null after a successful load; only execute's error message
     * reads it.
     */
    private volatile String loadError;

    @Override
    public String getName()
    {
        return "write_module_source";
    }

    @Override
    public boolean changesProject()
    {
        // Returns true without loading the core, so the answer is the same whether or not the core
        // can be loaded.
        return true;
    }

    /**
     * Подсказка при превышении времени: как проверить результат записи и как писать модуль частями.
     */
    @Override
    public String timeoutAdvice()
    {
        // The advice names other tools, operations and parameters by their literal names, so
        // renaming any of them means editing this text as well.
        return "Чем проверить: code_structure operation=readMethod по имени метода (есть ли он, totalLines модуля) "
            + "или operation=outline по модулю; git operation=diff покажет, что изменилось в файлах. "
            + "Как писать частями: не переписывать модуль целиком одним вызовом — replaceMethod по одному методу, "
            + "пакет methods из нескольких, append или insertAfter для новых кусков; validateAfterWrite=false "
            + "возвращает запись быстрее, проверку кода добери потом одним get_validation_errors scope=object.";
    }

    @Override
    public String getDescription()
    {
        AbstractMcpTool c = tryLoadCore();
        if (c != null)
        {
            try { return c.getDescription(); } catch (Throwable ignored) { }
        }
        // This fallback text is shown only while the core cannot be loaded. When the core is
        // present, its own description replaces it.
        return "Запись BSL-кода в модули объектов метаданных 1С. Режимы: replace, append, insertBefore, insertAfter, replaceLines, replaceMethod. Поддерживает dry-run и проверку синтаксиса. (Защищённый инструмент v3.0.0 — требует валидную лицензию.)";
    }

    @Override
    public JsonObject getInputSchema()
    {
        AbstractMcpTool c = tryLoadCore();
        if (c != null)
        {
            // If the core's schema call throws, the bare object schema below is served instead of
            // propagating the error.
            try { return c.getInputSchema(); } catch (Throwable ignored) { }
        }
        JsonObject s = new JsonObject();
        s.addProperty("type", "object");
        return s;
    }

    @Override
    public JsonObject execute(JsonObject arguments) throws Exception
    {
        AbstractMcpTool c = tryLoadCore();
        if (c != null)
        {
            // Errors thrown while the core writes propagate to the caller unchanged; only a
            // missing core becomes an error object.
            return c.execute(arguments);
        }
        return errorJson("Инструмент недоступен: " + (loadError != null ? loadError
            : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    private AbstractMcpTool tryLoadCore()
    {
        AbstractMcpTool local = core;
        if (local != null)
        {
            return local;
        }
        synchronized (this)
        {
            // Checked again after taking the lock: a thread that blocked here while another loaded
            // the core returns that instance.
            if (core != null)
            {
                return core;
            }
            try
            {
                // Readiness is checked before each attempt. The reason text adds the bootstrap's
                // last error after " — " only when it is non-null.
                if (!ProtectionBootstrap.isReady())
                {
                    loadError = "Protection layer not ready: " + ProtectionBootstrap.getState()
                        + (ProtectionBootstrap.getLastError() != null
                            ? " — " + ProtectionBootstrap.getLastError() : "");
                    return null;
                }
                Object instance = ProtectionBootstrap.getProtectedLoader()
                    .loadProtectedClass("com.mivatix.edt.rsv.tools.code.WriteModuleSourceCore")
                    .getDeclaredConstructor().newInstance();
                // A loaded class that is not an AbstractMcpTool is reported and not stored, so the
                // next call repeats the load.
                if (!(instance instanceof AbstractMcpTool))
                {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) instance;
                // Drops a reason left from an earlier failure once a core has been stored.
                loadError = null;
                return core;
            }
            catch (Throwable t)
            {
                // Any load failure is recorded as the reason and never propagated.
                loadError = PluginIntegrity.loadFailureText(t);
                return null;
            }
        }
    }

    private static JsonObject errorJson(String message)
    {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}
