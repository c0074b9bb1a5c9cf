/*
 * Defines the contract every MCP tool meets so a server can list and run it: the name, description
 * and JSON Schema describe the tool, and execute turns a JSON parameter object into a JSON reply
 * or throws. The default methods let a caller ask extra questions per tool: whether it changes the
 * project, what to add to a timeout message, and how to treat a repeated call or blocking dialogs.
 * Two hooks notify the tool before another tool runs and when the server stops.
 */
package com.mivatix.edt.rsv.tools;

import com.google.gson.JsonObject;

/**
 * Интерфейс для любого MCP-инструмента.
 * Каждый инструмент сам описывает свои входные параметры через JSON Schema.
 */
public interface IMcpTool {

    /** Уникальное имя инструмента */
    String getName();

    /** Описание инструмента */
    String getDescription();

    /** JSON Schema входных параметров */
    JsonObject getInputSchema();

    /**
     * Выполнить инструмент.
     *
     * @param params входные параметры
     * @return JSON-ответ
     * @throws Exception при ошибке выполнения
     */
    JsonObject execute(JsonObject params) throws Exception;

    /**
     * Признак инструмента, который изменяет проект, а не только запрашивает его.
     * По умолчанию {@code false}.
     */
    default boolean changesProject() {
        return false;
    }

    /**
     * Дополнительный совет для сообщения о таймауте конкретного инструмента.
     * По умолчанию отсутствует ({@code null}).
     */
    default String timeoutAdvice() {
        // Callers must handle null here, because null means there is nothing extra to add to the
        // timeout message.
        return null;
    }

    /**
     * Признак того, что повторный вызов возвращает ожидающий результат предыдущего.
     * По умолчанию совпадает с {@link #changesProject()}.
     */
    default boolean repeatReturnsPendingOutcome() {
        // A tool that only overrides changesProject() to return true also reports true here,
        // unless it overrides this method as well.
        return changesProject();
    }

    /**
     * Признак инструмента, который сам сообщает о блокирующих диалогах.
     * По умолчанию {@code false}.
     */
    default boolean reportsBlockingDialogsItself() {
        return false;
    }

    /**
     * Вызывается перед вызовом любого другого инструмента.
     * По умолчанию ничего не делает.
     */
    default void beforeOtherToolCall(String toolName, com.google.gson.JsonObject nextParams) {
    }

    /**
     * Освобождение ресурсов, удерживаемых инструментом, при остановке сервера.
     * По умолчанию ничего не делает.
     */
    default void onServerStop() {
    }
}
