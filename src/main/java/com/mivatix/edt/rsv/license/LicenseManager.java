/*
 * The effective licence status: the cache says whether a licence was registered on this computer
 * and for how long, and the licence server confirms it through LicenseWebhookClient.checkLicense.
 * A blocked or lapsed cache entry is decided without asking the server; anything else is VALID
 * only when the server answers valid. The tier of the last confirmed licence is kept for getTier;
 * until a check confirms one, the tier is ANALYST.
 */
package com.mivatix.edt.rsv.license;

import com.mivatix.edt.rsv.Activator;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/** Статус и тариф лицензии. */
public final class LicenseManager {

    /** Effective licence status. */
    public enum LicenseStatus {
        VALID,
        NOT_REGISTERED,
        EXPIRED,
        SERVER_REJECTED,
        BLOCKED
    }

    /** Tier of the last licence the server confirmed; ANALYST until then. */
    private static volatile LicenseTier confirmedTier = LicenseTier.ANALYST;

    private LicenseManager() {}

    /** Checks the cached licence with the licence server. Never throws. */
    public static LicenseStatus checkEffectiveStatus() {
        LicenseCache.LicenseData cached = LicenseCache.read();
        if (cached == null || isEmpty(cached.licenseKey) || isEmpty(cached.machineId)) {
            confirmedTier = LicenseTier.ANALYST;
            return LicenseStatus.NOT_REGISTERED;
        }
        LicenseStatus status = statusOf(cached.status, cached.expiresAt);
        if (status == null) {
            try {
                LicenseWebhookClient.CheckResponse check = LicenseWebhookClient.checkLicense(
                        cached.machineId, cached.licenseKey, null, null, Activator.getPluginVersion());
                if (check.valid) {
                    LicenseTier tier = LicenseTier.fromStringOrUnknown(
                            check.tier != null ? check.tier : cached.tier);
                    confirmedTier = tier == LicenseTier.UNKNOWN ? LicenseTier.ANALYST : tier;
                    return LicenseStatus.VALID;
                }
                status = statusOf(check.status, check.expiresAt);
            } catch (IOException | RuntimeException e) {
                // Unreachable or unreadable server: the licence is not confirmed.
            }
        }
        confirmedTier = LicenseTier.ANALYST;
        return status != null ? status : LicenseStatus.SERVER_REJECTED;
    }

    /** BLOCKED or EXPIRED as the status and end date tell, otherwise null. */
    private static LicenseStatus statusOf(String status, String expiresAt) {
        if ("BLOCKED".equalsIgnoreCase(status)) return LicenseStatus.BLOCKED; //$NON-NLS-1$
        if ("EXPIRED".equalsIgnoreCase(status)) return LicenseStatus.EXPIRED; //$NON-NLS-1$
        if (expiresAt != null && expiresAt.length() >= 10) {
            try {
                if (LocalDate.parse(expiresAt.substring(0, 10)).isBefore(LocalDate.now())) {
                    return LicenseStatus.EXPIRED;
                }
            } catch (DateTimeParseException ignored) {
                // an unreadable date decides nothing
            }
        }
        return null;
    }

    /** Tier of the licence the last check confirmed; ANALYST without one. */
    public static LicenseTier getTier() {
        return confirmedTier;
    }

    /** Banner of the registration dialog shown at start for the given status; null for none. */
    public static String startupNotice(LicenseStatus status) {
        if (status == null) return null;
        switch (status) {
            case NOT_REGISTERED:
                return "MCP:RSV Server ещё не зарегистрирован на этом компьютере. Введите код "
                        + "активации или начните пробный период.";
            case EXPIRED:
                return "Срок действия лицензии закончился. Продлите лицензию и введите новый "
                        + "код активации.";
            case SERVER_REJECTED:
                return "Сервер лицензий не подтвердил лицензию на этом компьютере — возможно, "
                        + "она перенесена на другой ваш компьютер. Чтобы вернуть её сюда, введите "
                        + "свой код активации.";
            default:
                return null;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
