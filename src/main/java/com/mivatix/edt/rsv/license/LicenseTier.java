/*
 * The licence tiers in rank order, ANALYST < DEVELOPER < ARCHITECT < ARCHITECT_PRO, and UNKNOWN
 * for a tier name that is not recognised. A tier includes every tier of the same or a lower
 * rank; UNKNOWN ranks below ANALYST and includes only itself.
 */
package com.mivatix.edt.rsv.license;

import java.util.Locale;

/** Тариф лицензии. */
public enum LicenseTier {

    UNKNOWN("Не определён"),
    ANALYST("Аналитик"),
    DEVELOPER("Разработчик"),
    ARCHITECT("Архитектор"),
    ARCHITECT_PRO("Архитектор Про");

    private final String displayName;

    LicenseTier(String displayName) {
        this.displayName = displayName;
    }

    /** Russian name shown to the user. */
    public String getDisplayName() {
        return displayName;
    }

    /** True when this tier ranks at or above {@code other}. */
    public boolean includes(LicenseTier other) {
        return other != null && ordinal() >= other.ordinal();
    }

    /** The tier one rank lower; UNKNOWN below ANALYST and below itself. */
    public static LicenseTier below(LicenseTier tier) {
        if (tier == null || tier.ordinal() == 0) return UNKNOWN;
        return values()[tier.ordinal() - 1];
    }

    /** Tier by its name, ignoring case and surrounding blanks; UNKNOWN for null or any other text. */
    public static LicenseTier fromStringOrUnknown(String name) {
        if (name == null) return UNKNOWN;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
