/*
 * Decides whether each tool group's checkbox starts checked, based on the license tier and the
 * workspace's saved per-group values. workspaceIntentLevel reads each catalogue group's raw value
 * through the GroupSettings callback and lowers a level for every group explicitly switched off.
 * isEnabledByDefault then requires both the license tier and that level to include the group's
 * minimum tier. No state is held; every call rereads the settings.
 */
package com.mivatix.edt.rsv.preferences;

import com.mivatix.edt.rsv.license.LicenseTier;

/**
 * Единый источник «дефолтного» состояния чекбоксов групп инструментов.
 *
 * <p>Группа включена по умолчанию, если её минимальный тариф входит и в
 * текущий тариф лицензии, и в «тариф намерения» workspace. Тариф намерения
 * начинается с ARCHITECT_PRO и опускается ниже минимального тарифа каждой
 * группы, которую пользователь явно выключил.
 */
public final class ToolGroupDefaults {

    /**
     * Минимум для дефолт-чтения настроек: сырое строковое значение по id группы.
     */
    public interface GroupSettings {
        /**
         * Returns the stored string for a group; null or an empty string are treated as "nothing
         * chosen".
         */
        String getRaw(String groupId);
    }

    /** Каталог: id группы → её минимальный тариф; null для неизвестного id. */
    private static LicenseTier minTierOf(String groupId) {
        // Linear scan of the catalogue; if ids repeat, the first match wins.
        for (ToolGroups.GroupInfo g : ToolGroups.ALL_GROUPS) {
            if (g.id.equals(groupId)) return g.minTier;
        }
        return null;
    }

    /**
     * Базовый «тариф намерения» workspace. Без настроек — ARCHITECT_PRO;
     * каждая явно выключенная группа опускает его до тарифа ниже её
     * минимального, если он ещё не ниже.
     */
    public static LicenseTier workspaceIntentLevel(GroupSettings settings) {
        LicenseTier highest = LicenseTier.ARCHITECT_PRO;
        // Null settings mean no saved choices, so the intent excludes no group.
        if (settings == null) return highest;

        for (ToolGroups.GroupInfo g : ToolGroups.ALL_GROUPS) {
            String raw = settings.getRaw(g.id);
            // Пустое значение — пользователь ничего не выбирал, игнорируем.
            if (raw != null && !raw.isEmpty() && !Boolean.parseBoolean(raw)) {
                // Example: switching off one group lowers the level from ARCHITECT_PRO to the tier
                // below that group's minimum, so isEnabledByDefault later turns off every group
                // whose minimum the lowered level does not include, whatever the license allows.
                LicenseTier low = LicenseTier.below(g.minTier);
                // Оставляем самый нижний из встреченных уровней.
                if (!low.includes(highest)) highest = low;
            }
        }
        return highest;
    }

    /**
     * Возвращает, должна ли группа быть включённой по дефолту для текущего
     * тарифа и намерения из settings. Неизвестный id — всегда ON.
     *
     * @param groupId  целевой id группы
     * @param tier     текущий tier лицензии
     * @param settings настройки, из которых выводится намерение
     * @return true, если чекбокс группы должен стартовать отмеченным
     */
    public static boolean isEnabledByDefault(String groupId, LicenseTier tier, GroupSettings settings) {
        // Unknown ids return true before the tier is examined, so they stay on even when the tier
        // is null.
        LicenseTier min = minTierOf(groupId);
        if (min == null) return true; // неизвестный id — всегда ON

        if (tier == null) return false;   // лицензия не загружена
        if (!tier.includes(min)) return false;

        // Recomputed on every call, so checking every group scans the catalogue and settings once
        // per group.
        LicenseTier intent = workspaceIntentLevel(settings);
        if (!intent.includes(min)) return false;

        return true;
    }

    /**
     * Never instantiated; all members are static.
     */
    private ToolGroupDefaults() {}
}
