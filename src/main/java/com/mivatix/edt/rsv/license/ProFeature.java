/*
 * Gates capabilities of the Pro profile on the current license tier and builds the Russian refusal
 * text shown when such a capability is requested without it. Both methods query
 * LicenseManager.getTier() on each call and hold no state.
 */
package com.mivatix.edt.rsv.license;

/**
 * Feature gating for the {@code Архитектор Про} license profile.
 *
 * <p>Gating relies on {@link LicenseTier#includes(LicenseTier)}: a capability
 * is available when the current tier includes {@link LicenseTier#ARCHITECT_PRO}.
 * The class also builds the uniform user-facing refusal message.
 */
public final class ProFeature {

    /** User-facing Russian name of the profile. */
    public static final String PROFILE_NAME = "Архитектор Про";

    private ProFeature() {}

    /**
     * {@code true} when the current license tier includes
     * {@link LicenseTier#ARCHITECT_PRO}. False on any lookup error.
     */
    public static boolean available() {
        try {
            // Uses LicenseTier.includes, so any tier that includes ARCHITECT_PRO also passes.
            return LicenseManager.getTier().includes(LicenseTier.ARCHITECT_PRO);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The uniform Russian refusal message for a capability that requires the
     * {@code Архитектор Про} profile: names the current profile and the
     * tariff transition.
     *
     * @param contour leading label of the message
     * @param what    the refused capability
     * @param detail  optional extra note (may be null or empty)
     */
    public static String refusal(String contour, String what, String detail) {
        String present;
        try {
            present = LicenseManager.getTier().getDisplayName();
        } catch (Exception e) {
            // When the tier cannot be read, the message still names a profile, shown as
            // undetermined.
            present = "Не определён";
        }
        StringBuilder b = new StringBuilder();
        // The message is built in this order: the contour and the capability, the required
        // profile, the current profile, the optional detail, then the instruction for changing the
        // tariff.
        b.append(contour).append(' ').append(what)
            .append(" в профиле «").append(PROFILE_NAME).append("». ")
            .append("Текущий профиль лицензии: «").append(present).append("».");
        if (detail != null && !detail.isEmpty()) b.append(' ').append(detail);
        b.append(" Профиль определяется тарифом лицензии — переход на тариф «")
            .append(PROFILE_NAME)
            .append("»: в EDT Параметры → MCP:RSV → Лицензия (сообщите пользователю).");
        return b.toString();
    }
}
