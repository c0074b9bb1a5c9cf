/*
 * Makes validate_query available as a wrapper whose work is done by a core tool class loaded
 * lazily through ProtectionBootstrap. The first call to getDescription, getInputSchema or execute
 * triggers tryLoadCore. Later calls reuse the stored core through an unlocked volatile read. When
 * loading fails, the wrapper still answers: fixed text, an object-only schema, or an error object
 * carrying the reason kept in loadError. Because core stays null after a failure, the load is
 * attempted again on every later call.
 */
package com.mivatix.edt.rsv.tools.code;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Публичная обёртка инструмента validate_query.
 *
 * <p>Логика находится в защищённом классе, загружаемом через защищённый загрузчик.
 *
 * <h2>Lazy core loading</h2>
 * The core is loaded <b>lazily, on first call</b>. If the protection layer is not ready or the
 * core load fails, the wrapper serves a stub description, a minimal schema and an error naming
 * the reason. Once the core is loaded, all delegation methods forward to it.
 */
public class ValidateQueryTool extends AbstractMcpTool
{
    /**
     * Set once under the monitor of this wrapper and read lock-free afterwards; volatile makes
     * that publication visible to other threads.
     */
    private volatile AbstractMcpTool core;
    private volatile String loadError;

    @Override
    public String getName()
    {
        return "validate_query";
    }

    @Override
    public String getDescription()
    {
        AbstractMcpTool c = tryLoadCore();
        if (c != null)
        {
            // Errors from the core's getDescription are swallowed so that listing this tool never
            // fails; the stub text is returned instead.
            try { return c.getDescription(); } catch (Throwable ignored) { }
        }
        return "Защищённый инструмент 'validate_query'. Требует валидную лицензию.";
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
            // Exceptions from the core's own execution propagate as declared by throws Exception
            // and are not turned into an error object.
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
            // Re-read under the lock so that threads racing on the first call produce only one
            // core instance.
            if (core != null)
            {
                return core;
            }
            try
            {
                // Checked first so that no class loading is attempted while the protection layer
                // reports it is not ready.
                if (!ProtectionBootstrap.isReady())
                {
                    loadError = "Protection layer not ready: " + ProtectionBootstrap.getState()
                        + (ProtectionBootstrap.getLastError() != null
                            ? " — " + ProtectionBootstrap.getLastError() : "");
                    return null;
                }
                Object instance = ProtectionBootstrap.getProtectedLoader()
                    .loadProtectedClass("com.mivatix.edt.rsv.tools.code.ValidateQueryCore")
                    .getDeclaredConstructor().newInstance();
                // The instanceof test rejects a loaded class of the wrong type without the
                // ClassCastException that a direct cast would throw.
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
