/*
 * Serves the list_modules tool by forwarding to a core instance that is created on first use from
 * ProtectionBootstrap's loader. getDescription, getInputSchema and execute each call tryLoadCore
 * first and fall back when it returns null: a fixed description, a schema holding only type
 * object, or an error object built from loadError. The core is created under double-checked
 * locking and assigned once. A failure is not remembered as final, so calls after a failed load
 * try again.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Публичная обёртка инструмента list_modules.
 *
 * <p>Логика находится в защищённом классе, загружаемом через защищённый загрузчик.
 *
 * <h2>Lazy core loading</h2>
 * The core is loaded <b>lazily, on first call</b>. If the protection layer is not ready or the
 * core load fails, the wrapper serves a stub description, a minimal schema and an error naming
 * the reason. Once the core is loaded, all delegation methods forward to it.
 */
public class ListModulesTool extends AbstractMcpTool
{
    /**
     * Volatile because the fast path in tryLoadCore reads it outside the lock, while the only
     * write happens under the lock.
     */
    private volatile AbstractMcpTool core;
    /**
     * Most recent reason the core is missing. It is cleared after a successful load and used only
     * to build execute's error text.
     */
    private volatile String loadError;

    @Override
    public String getName()
    {
        return "list_modules";
    }

    @Override
    public String getDescription()
    {
        AbstractMcpTool c = tryLoadCore();
        if (c != null)
        {
            try { return c.getDescription(); } catch (Throwable ignored) { }
        }
        return "Защищённый инструмент 'list_modules'. Требует валидную лицензию.";
    }

    @Override
    public JsonObject getInputSchema()
    {
        AbstractMcpTool c = tryLoadCore();
        if (c != null)
        {
            try { return c.getInputSchema(); } catch (Throwable ignored) { }
        }
        // Fallback schema with no properties, so a caller still receives a well-formed object when
        // the core is absent.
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
            return c.execute(arguments);
        }
        // If no reason has been recorded, the generic licence message is used in its place.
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
            if (core != null)
            {
                return core;
            }
            try
            {
                // The readiness check comes before any loader access. The message combines
                // getState with getLastError and adds the " — " part only when that error is
                // non-null.
                if (!ProtectionBootstrap.isReady())
                {
                    loadError = "Protection layer not ready: " + ProtectionBootstrap.getState()
                        + (ProtectionBootstrap.getLastError() != null
                            ? " — " + ProtectionBootstrap.getLastError() : "");
                    return null;
                }
                Object instance = ProtectionBootstrap.getProtectedLoader()
                    .loadProtectedClass("com.mivatix.edt.rsv.tools.code.ListModulesCore")
                    .getDeclaredConstructor().newInstance();
                if (!(instance instanceof AbstractMcpTool))
                {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) instance;
                // Clears a reason left over from an earlier failed attempt, so a later fallback
                // never reports an old error.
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
