/*
 * Exposes the code_structure tool while its real behaviour lives in a core class built through
 * ProtectionBootstrap's loader. Every public method except getName goes through tryLoadCore, which
 * creates that core at most once and otherwise records a failure reason. If there is no core, the
 * description and schema fall back to fixed values, and execute returns an error object that
 * quotes the recorded reason. A failed load leaves core null, so each later call tries the load
 * again instead of keeping the failure.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Публичная обёртка инструмента code_structure.
 *
 * <p>Логика находится в защищённом классе, загружаемом через защищённый загрузчик.
 *
 * <h2>Lazy core loading</h2>
 * The core is loaded <b>lazily, on first call</b>. If the protection layer is not ready or the
 * core load fails, the wrapper serves a stub description, a minimal schema and an error naming
 * the reason. Once the core is loaded, all delegation methods forward to it.
 */
public class CodeStructureTool extends AbstractMcpTool
{
    /**
     * Assigned only inside the synchronized block but read without a lock at the start of
     * tryLoadCore, so it is volatile to make that unlocked read see a fully constructed instance.
     */
    private volatile AbstractMcpTool core;
    private volatile String loadError;

    @Override
    public String getName()
    {
        return "code_structure";
    }

    @Override
    public String getDescription()
    {
        AbstractMcpTool c = tryLoadCore();
        if (c != null)
        {
            // Any Throwable from the core, Errors included, is dropped here, and the stub text
            // below is returned instead.
            try { return c.getDescription(); } catch (Throwable ignored) { }
        }
        return "Защищённый инструмент 'code_structure'. Требует валидную лицензию.";
    }

    @Override
    public JsonObject getInputSchema()
    {
        AbstractMcpTool c = tryLoadCore();
        if (c != null)
        {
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
            // Unlike the description and schema calls, exceptions thrown by the core's execute are
            // not caught and reach the caller.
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
            // Second check under the lock: a thread that was waiting while another finished
            // loading returns that core instead of creating a second instance.
            if (core != null)
            {
                return core;
            }
            try
            {
                if (!ProtectionBootstrap.isReady())
                {
                    loadError = "Protection layer not ready: " + ProtectionBootstrap.getState()
                        + (ProtectionBootstrap.getLastError() != null
                            ? " — " + ProtectionBootstrap.getLastError() : "");
                    return null;
                }
                Object instance = ProtectionBootstrap.getProtectedLoader()
                    .loadProtectedClass("com.mivatix.edt.rsv.tools.code.CodeStructureCore")
                    .getDeclaredConstructor().newInstance();
                // A class that loads but is not an AbstractMcpTool leaves core unset, so the next
                // call repeats the whole load.
                if (!(instance instanceof AbstractMcpTool))
                {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) instance;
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
