/*
 * The catalogue of tool groups: every tool the registry registers sits in exactly one group, and
 * each group has the lowest licence tier that may use it. The list order is the display order of
 * the preference page, the status-bar menu and the licence page. Group ids are stored as
 * toolGroup.<id> preferences, so they must stay stable.
 */
package com.mivatix.edt.rsv.preferences;

import com.mivatix.edt.rsv.license.LicenseTier;

import java.util.List;

/**
 * Группы инструментов MCP и минимальный тариф каждой.
 */
public final class ToolGroups {

    /** One group of tools. */
    public static final class GroupInfo {
        public final String id;
        public final String displayName;
        public final String description;
        public final LicenseTier minTier;
        public final List<String> toolNames;

        GroupInfo(String id, String displayName, String description, LicenseTier minTier, String... toolNames) {
            this.id = id;
            this.displayName = displayName;
            this.description = description;
            this.minTier = minTier;
            this.toolNames = List.of(toolNames);
        }
    }

    // Аналитик только читает проект; запись модулей, базы, отладка — с Разработчика;
    // edit_metadata и тесты (YAxUnit, Vanessa) — с Архитектора; обновление конфигурации и git —
    // Архитектор Про.
    public static final List<GroupInfo> ALL_GROUPS = List.of(
        new GroupInfo("metadata", "Метаданные", //$NON-NLS-1$
            "Проекты рабочей области, объекты конфигурации, их свойства и формы",
            LicenseTier.ANALYST,
            "show_edt_version", "list_workspace_projects", "list_metadata_objects", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "get_object_details", "get_config_properties", "get_form_image", "find_object_references"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        new GroupInfo("docs", "Документация", //$NON-NLS-1$
            "Справка платформы 1С и справка объектов конфигурации",
            LicenseTier.ANALYST,
            "get_platform_docs", "get_object_help"), //$NON-NLS-1$ //$NON-NLS-2$
        new GroupInfo("code_read", "Чтение кода", //$NON-NLS-1$
            "Модули, структура модуля, контекст для агента и поиск по коду",
            LicenseTier.ANALYST,
            "list_modules", "code_structure", "ai_context", "code_search"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        new GroupInfo("quality", "Проверка кода", //$NON-NLS-1$
            "Ошибки проверки проекта, проверка запросов и ревью кода",
            LicenseTier.ANALYST,
            "get_validation_errors", "validate_query", "code_review"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        new GroupInfo("code_write", "Запись кода", //$NON-NLS-1$
            "Изменение текста модулей",
            LicenseTier.DEVELOPER,
            "write_module_source"), //$NON-NLS-1$
        new GroupInfo("debug", "Отладка и диагностика", //$NON-NLS-1$
            "Запуск отладчика, точки останова, стек и переменные; диагностика среды",
            LicenseTier.DEVELOPER,
            "launch_debugger", "diagnostics"), //$NON-NLS-1$ //$NON-NLS-2$
        new GroupInfo("infobase", "Информационные базы", //$NON-NLS-1$
            "Приложения и базы проекта, обновление базы, пересборка проекта, выгрузка объектов",
            LicenseTier.DEVELOPER,
            "sync_database", "rebuild_project", "list_applications", "manage_infobase", "export_object"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        new GroupInfo("edit_metadata", "Конструктор метаданных", //$NON-NLS-1$
            "Создание и изменение объектов, реквизитов, форм и СКД (100+ операций)",
            LicenseTier.ARCHITECT,
            "edit_metadata"), //$NON-NLS-1$
        new GroupInfo("testing", "Тестирование", //$NON-NLS-1$
            "Юнит-тесты YAxUnit и сценарии Vanessa",
            LicenseTier.ARCHITECT,
            "yaxunit_tests", "vanessa"), //$NON-NLS-1$ //$NON-NLS-2$
        new GroupInfo("update_configuration", "Обновление конфигурации", //$NON-NLS-1$
            "Обновление на релиз поставщика, сравнение и объединение конфигураций",
            LicenseTier.ARCHITECT_PRO,
            "update_configuration"), //$NON-NLS-1$
        new GroupInfo("git", "Журнал версий (git)", //$NON-NLS-1$
            "Состояние, история, изменения и фиксация проекта; снимки и их восстановление",
            LicenseTier.ARCHITECT_PRO,
            "git")); //$NON-NLS-1$

    private ToolGroups() {}

    /** Id of the group holding the tool, or null for a tool in no group. */
    public static String getGroupId(String toolName) {
        GroupInfo g = groupOf(toolName);
        return g == null ? null : g.id;
    }

    /** Lowest tier that may use the tool, or null for a tool in no group. */
    public static LicenseTier getMinTier(String toolName) {
        GroupInfo g = groupOf(toolName);
        return g == null ? null : g.minTier;
    }

    private static GroupInfo groupOf(String toolName) {
        for (GroupInfo g : ALL_GROUPS) {
            if (g.toolNames.contains(toolName)) return g;
        }
        return null;
    }
}
