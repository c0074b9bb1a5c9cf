/*
 * Exposes the "vanessa" tool by delegating every call to a core instance that is created on first
 * use through the protection layer's loader and then cached. Description and schema fall back to
 * built-in values when the core cannot be loaded or throws. Execute instead returns an error
 * object built from the recorded load failure. Lifecycle hooks forward only to a core that is
 * already loaded, so they never start loading it themselves.
 */
package com.mivatix.edt.rsv.tools.vanessa;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;

/**
 * Фасад инструмента {@code vanessa}.
 *
 * <p>Логика (сценарное UI-тестирование 1С через Vanessa Automation) — в защищённом классе
 * {@code VanessaCore}, который загружается через защищённый загрузчик. Фасад — fail-open:
 * если {@code VanessaCore} не удалось загрузить, инструмент возвращает ошибку, а остальные
 * инструменты продолжают работу.</p>
 */
public class VanessaTool extends AbstractMcpTool {

    /**
     * Set once under the lock after a successful load and read without locking afterwards; a
     * failed load leaves it null, so the next call tries again.
     */
    private volatile AbstractMcpTool core;
    /**
     * Holds the reason for the last failed load and is cleared on success; execute reads it
     * without taking the lock, which is why it is volatile.
     */
    private volatile String loadError;

    @Override
    public String getName() {
        return "vanessa";
    }

    @Override
    public String getDescription() {
        AbstractMcpTool t = tryLoadCore();
        if (t != null) {
            try {
                return t.getDescription();
            } catch (Throwable ignored) {
                // ядро недоступно — статическое описание ниже
            }
        }
        return "Сценарное (UI) тестирование 1С через Vanessa Automation: агент пишет "
            + ".feature-сценарий на Gherkin, инструмент сам запускает 1С, прогоняет сценарий "
            + "как пользователь (открывает формы, нажимает кнопки) и возвращает Markdown-отчёт. "
            + "Операции: run (прогон), steps (словарь шагов Gherkin), checkSyntax (проверка "
            + ".feature без прогона), setup (дистрибутив VA). (Защищённый инструмент — требует "
            + "валидную лицензию, профиль Архитектор.)";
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
        // Fallback schema is a bare object type with no declared properties, returned when the
        // core is missing or its own schema call throws.
        JsonObject s = new JsonObject();
        s.addProperty("type", "object");
        return s;
    }

    @Override
    public void beforeOtherToolCall(String otherToolName, JsonObject args) {
        // Reads the field directly instead of calling tryLoadCore, so a hook fired for another
        // tool is a no-op until some other call has loaded the core.
        AbstractMcpTool t = core;
        if (t != null) {
            try {
                t.beforeOtherToolCall(otherToolName, args);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onServerStop() {
        AbstractMcpTool t = core;
        if (t != null) {
            try {
                t.onServerStop();
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public JsonObject execute(JsonObject arguments) throws Exception {
        AbstractMcpTool t = tryLoadCore();
        if (t != null) {
            // Exceptions thrown by the core's execute propagate to the caller, unlike the
            // description and schema calls, which swallow them.
            return t.execute(arguments);
        }
        return errorJson("vanessa недоступен: " + (loadError != null
            ? loadError : "защищённый класс не загружен (требуется валидная лицензия)"));
    }

    private AbstractMcpTool tryLoadCore() {
        AbstractMcpTool t = core;
        if (t != null) {
            return t;
        }
        // The second null check inside the lock keeps two threads that both saw null on the
        // unlocked read from each constructing a core.
        synchronized (this) {
            if (core != null) {
                return core;
            }
            try {
                // When the protection layer is not ready, no class loading is attempted and only
                // the layer's state is recorded for the error message.
                if (!ProtectionBootstrap.isReady()) {
                    // слой защиты не готов — ядро не грузим
                    loadError = "Protection layer state: " + ProtectionBootstrap.getState();
                    return null;
                }
                Class<?> coreClass = ProtectionBootstrap.getProtectedLoader()
                    .loadProtectedClass(
                        "com.mivatix.edt.rsv.tools.vanessa.VanessaCore");
                Object instance = coreClass.getDeclaredConstructor().newInstance();
                if (!(instance instanceof AbstractMcpTool)) {
                    loadError = "Core class is not an AbstractMcpTool";
                    return null;
                }
                core = (AbstractMcpTool) instance;
                loadError = null;
                return core;
            } catch (Throwable e) {
                loadError = PluginIntegrity.loadFailureText(e);
                return null;
            }
        }
    }

    private static JsonObject errorJson(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", message);
        return o;
    }
}
