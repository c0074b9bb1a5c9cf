/*
 * Proxies the edit_metadata tool to a core class loaded through the ProtectionBootstrap loader,
 * creating it lazily on first use and caching it in a volatile field. getDescription and
 * getInputSchema fall back to a fixed description and a schema of just type object when the core
 * cannot be obtained or throws, so the tool can still be listed. execute forwards params unchanged
 * and lets the core's exceptions propagate. Without a core, execute returns a JSON object whose
 * error field holds the load failure reason.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

public class EditMetadataTool extends AbstractMcpTool {

    private volatile AbstractMcpTool core;
    private volatile String loadError;

    @Override
    public String getName() {
        return "edit_metadata";
    }

    @Override
    public boolean changesProject() {
        return true;
    }

    @Override
    public String timeoutAdvice() {
        // Returned as guidance after a timeout: it names read-only tools for checking which
        // changes already landed, and explains how to split a batch into smaller calls.
        return "Чем проверить: get_object_details по объекту (реквизиты, табличные части, формы уже на месте?), "
                + "get_form_image format=structure по форме, list_metadata_objects nameMask по имени созданного объекта. "
                + "Как делить: пакет operations разбить на несколько вызовов по несколько операций; createObject с "
                + "attributes и tabularSections — сначала объект, потом реквизиты отдельными вызовами.";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool t = tryLoadCore();
        if (t != null) {
            try {
                return t.getDescription();
            } catch (Throwable ignored) {
            }
        }
        return "Единый конструктор конфигурации 1С: создание и модификация объектов метаданных "
                + "(справочники, документы, регистры, перечисления, ПВХ, ПВР, бизнес-процессы), "
                + "реквизитов, табличных частей, форм (элементы, группы, кнопки, обработчики), "
                + "СКД-отчётов (схема, вывод, отборы, оформление), заимствование объектов в расширения. "
                + "Более 100 операций. Работает через нативный EDT API без правки XML напрямую. "
                + "(Защищённый инструмент v3.0.0 — требует валидную лицензию архитектора.)";
    }

    @Override
    public JsonObject getInputSchema() {
        AbstractMcpTool t = tryLoadCore();
        if (t != null) {
            try {
                return t.getInputSchema();
            } catch (Throwable ignored) {
            }
        }
        JsonObject s = new JsonObject();
        s.addProperty("type", "object");
        return s;
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        AbstractMcpTool t = tryLoadCore();
        if (t != null)
            return t.execute(params);
        return errorJson("edit_metadata недоступен: " + (loadError != null ? loadError
                : "защищённый класс не загружен (требуется валидная лицензия архитектора)"));
    }

    /**
     * Double-checked locking: the local copy of the volatile core makes the fast path a single
     * read, and the recheck inside synchronized keeps creation to one instance.
     */
    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool c = core;
        if (c != null)
            return c;
        synchronized (this) {
            if (core != null)
                return core;
            try {
                if (!ProtectionBootstrap.isReady()) {
                    // Only the bootstrap state is recorded here. No core load is attempted until
                    // isReady returns true on a later call.
                    loadError = "Protection layer state: " + ProtectionBootstrap.getState();
                    return null;
                }
                Class<?> cls = ProtectionBootstrap.getProtectedLoader()
                        .loadProtectedClass("com.mivatix.edt.rsv.tools.metadata.EditMetadataCore");
                Object instance = cls.getDeclaredConstructor().newInstance();
                if (!(instance instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                // Cached only after the type check passes, so an object of the wrong type is never
                // reused.
                core = (AbstractMcpTool) instance;
                loadError = null;
                return core;
            } catch (Throwable t) {
                loadError = PluginIntegrity.loadFailureText(t);
                return null;
            }
        }
    }

    private static JsonObject errorJson(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        return o;
    }
}
