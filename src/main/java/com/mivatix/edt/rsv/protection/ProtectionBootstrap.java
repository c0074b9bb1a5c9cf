/*
 * Drives the protection layer through one synchronized start-up sequence. It loads and initializes
 * the native library. If the Core classes exist as plain classes, it falls back to a pass-through
 * loader. Otherwise it verifies the stubs, reads the license key and machine id from LicenseCache
 * and requests a session key through NativeBridge. The outcome is published in volatile fields
 * that callers read without locking: state, lastError, lastErrorCode and loader. Every failure
 * goes through fail, after which initialize returns early; only shutdown resets the state so that
 * initialize can run again.
 */
package com.mivatix.edt.rsv.protection;

import com.mivatix.edt.rsv.license.LicenseCache;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Single entry point for the protection layer.
 * <p>
 * Lifecycle: NOT_INITIALIZED → READY, DEV_MODE or FAILED after
 * {@link #initialize()}; {@link #shutdown()} returns it to NOT_INITIALIZED.
 * </p>
 * <p>
 * DEV_MODE is chosen when the plain Core* classes are present on the
 * classpath; otherwise the stubs are verified and a session key is requested
 * from the native library.
 * </p>
 */
public final class ProtectionBootstrap {

    /** Key scheme version passed to the native session key request. */
    private static final String AES_KEY_SCHEME_VERSION = "3.0.0";

    /**
     * isReady treats both READY and DEV_MODE as usable. FAILED stays in place until shutdown,
     * because initialize returns any state other than NOT_INITIALIZED unchanged.
     */
    public enum State {
        /** Not yet initialized. */
        NOT_INITIALIZED,
        /** Successfully initialized; protected classes can be loaded. */
        READY,
        /** Core classes are available as plain classes — pass-through. */
        DEV_MODE,
        /** Initialization failed; tools must refuse to operate. */
        FAILED
    }

    /**
     * Written only by initialize, fail (called only from initialize) and shutdown, all under the
     * class lock. It is volatile so that the unsynchronized getters such as isReady see the latest
     * value.
     */
    private static volatile State state = State.NOT_INITIALIZED;
    /**
     * Set only by fail and cleared only by shutdown, so it describes the most recent failed
     * initialize.
     */
    private static volatile String lastError = null;
    // native error code of the last license failure (0 when none)
    private static volatile int lastErrorCode = 0;
    /**
     * Stays null until initialize reaches DEV_MODE or READY. DEV_MODE builds it with a null
     * argument, and READY builds it with NativeBridge's class loader.
     */
    private static volatile ProtectedClassLoader loader = null;
    // licenseKey + machineId used for the session key request, reused by
    // confirmLicenseRefusal without re-reading the license cache.
    private static volatile String sessionLicenseKey = null;
    /**
     * Set together with sessionLicenseKey only after a complete cache entry was read. shutdown
     * does not clear these two fields, so confirmLicenseRefusal keeps using them after a reset.
     */
    private static volatile String sessionMachineId = null;

    private ProtectionBootstrap() {
        // utility holder
    }

    /**
     * Idempotent initialization. Returns the resulting state.
     */
    public static synchronized State initialize() {
        // Any earlier outcome, including FAILED, is returned as is, which makes repeated calls
        // cheap and free of side effects.
        if (state != State.NOT_INITIALIZED) {
            return state;
        }

        // Step 1: load native library
        try {
            // The native library is loaded before the DEV_MODE check, so a development build still
            // needs it. Any Throwable here, such as a link error, ends in FAILED.
            NativeLoader.load();
            int rc = NativeBridge.nativeInit();
            // 0 = первый init; 1 = «already initialized» — в обоих случаях
            // натив готов.
            if (rc != 0 && rc != 1) {
                // Any code other than 0 or 1 counts as failure, and the native last error message
                // is appended for diagnosis.
                fail("Native init returned " + rc + " (" + NativeBridge.nativeLastErrorMessage() + ")");
                return state;
            }
        } catch (Throwable t) {
            fail("Native load/init failed: " + t.getMessage());
            logError("Protection bootstrap failed at native load", t);
            return state;
        }

        // Plain Core* classes on the classpath mean a development build:
        // pass-through loader, no integrity or license check.
        if (areCoreClassesAvailableAsPlainClasses()) {
            // This branch checks neither stubs nor license. The null argument selects the
            // pass-through loader.
            loader = new ProtectedClassLoader(null);
            state = State.DEV_MODE;
            logInfo("Protection layer in DEV_MODE — Core classes plain, "
                    + "native loaded for URL only");
            return state;
        }

        // Step 2: stub integrity check
        if (!StubIntegrityChecker.verify()) {
            fail("Stub integrity check failed — JAR был модифицирован");
            return state;
        }

        // Step 3: read licenseKey and machineId from the license cache
        try {
            LicenseCache.LicenseData cached = LicenseCache.read();
            // All three parts must be present, so a missing key or machine id fails before any
            // native session request is made.
            if (cached == null || cached.licenseKey == null || cached.machineId == null) {
                fail("No valid license cache found at ~/.edt-rsv/license.json");
                return state;
            }

            // Remember for later retries (confirmLicenseRefusal).
            sessionLicenseKey = cached.licenseKey;
            sessionMachineId = cached.machineId;

            // Step 4: request the session key from the native library.
            // Returns int code (0 = OK).
            int rc = NativeBridge.nativeRequestSessionKey(
                    cached.licenseKey, cached.machineId, AES_KEY_SCHEME_VERSION);
            // The non-zero code is kept in lastErrorCode so callers can tell a license verdict
            // (see isLicenseVerdict) from a technical failure. licenseFailureText turns the code
            // into the user message.
            if (rc != 0) {
                lastErrorCode = rc;
                fail(licenseFailureText(rc, cached));
                return state;
            }
            // Self-check the key actually was loaded
            if (!NativeBridge.nativeHasSession()) {
                fail("Session key not loaded after nativeRequestSessionKey returned OK");
                return state;
            }

            // Hand off to the protected class loader
            loader = new ProtectedClassLoader(NativeBridge.class.getClassLoader());
            // READY is set before the cache sync, so nothing that goes wrong inside
            // syncLicenseCacheExpiry can undo it; that method catches everything itself.
            state = State.READY;
            logInfo("Protection layer READY — tier=" + NativeBridge.nativeGetTier());
            // The signed session carries the license end date; update the cache with it.
            syncLicenseCacheExpiry(cached);
        } catch (Throwable t) {
            // Catches any Throwable from the license cache or the native calls in steps 3 and 4,
            // so initialize always returns a state instead of throwing.
            fail("Bootstrap exception: " + t.getMessage());
            logError("Protection bootstrap failed", t);
        }
        return state;
    }

    /**
     * True if at least one of the Core* tool classes is loadable from the
     * plugin's classpath.
     */
    private static boolean areCoreClassesAvailableAsPlainClasses() {
        ClassLoader cl = ProtectionBootstrap.class.getClassLoader();
        String[] candidates = {
                "com.mivatix.edt.rsv.tools.metadata.EditMetadataCore",
                "com.mivatix.edt.rsv.tools.metadata.LaunchDebuggerCore",
                "com.mivatix.edt.rsv.tools.metadata.GetValidationErrorsCore",
                "com.mivatix.edt.rsv.tools.code.WriteModuleSourceCore"
        };
        for (String name : candidates) {
            try {
                // The false flag means probing never runs a Core class's static initializer. The
                // first class that is found ends the search.
                Class.forName(name, false, cl);
                return true;
            } catch (ClassNotFoundException ignored) {
                // not present — try next candidate
            }
        }
        return false;
    }

    public static State getState() {
        return state;
    }

    public static boolean isReady() {
        // DEV_MODE also counts as ready, so callers that gate on isReady accept the pass-through
        // mode.
        return state == State.READY || state == State.DEV_MODE;
    }

    /**
     * True when the layer runs as a pass-through because the Core classes are plain.
     */
    public static boolean isDevMode() {
        return state == State.DEV_MODE;
    }

    public static String getLastError() {
        return lastError;
    }

    /** Native error code of the last failed license request (0 — none). */
    public static int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * Takes the end date from the signed session ({@code nativeGetExpiresAt}) and
     * stores it in the license cache if the cache has no date or an earlier one.
     * A BLOCKED or EXPIRED cached status is then reset to ACTIVE. Failures are only logged.
     */
    private static void syncLicenseCacheExpiry(LicenseCache.LicenseData cached)
    {
        try
        {
            String sessionExpiry;
            try
            {
                // This call has its own try so that a library without this export ends the sync
                // quietly, instead of reaching the outer catch and logging an error.
                sessionExpiry = NativeBridge.nativeGetExpiresAt();
            }
            catch (UnsatisfiedLinkError noNewExport)
            {
                // The native library has no nativeGetExpiresAt export — nothing to sync.
                return;
            }
            // Only the first ten characters are parsed, as an ISO yyyy-MM-dd date, so any time
            // part is dropped. Strings shorter than that are ignored.
            if (sessionExpiry == null || sessionExpiry.length() < 10)
                return; // no usable date

            // A malformed prefix throws DateTimeParseException here. The outer catch only logs it
            // and leaves the cache unchanged.
            LocalDate fromServer = LocalDate.parse(sessionExpiry.substring(0, 10));
            LocalDate fromCache = null;
            try
            {
                if (cached.expiresAt != null)
                    fromCache = LocalDate.parse(cached.expiresAt);
            }
            catch (DateTimeParseException ignored)
            {
                // unparsable cached date — replace it with the signed date
            }

            // The cache is written only when it has no parsable date or the session date is
            // strictly later. An equal or earlier session date leaves the cache untouched.
            if (fromCache != null && !fromServer.isAfter(fromCache))
                return; // session not later than what is recorded

            cached.expiresAt = fromServer.toString();
            // The status is reset to ACTIVE only together with a raised expiry, never on its own.
            if ("BLOCKED".equalsIgnoreCase(cached.status)
                    || "EXPIRED".equalsIgnoreCase(cached.status))
            {
                cached.status = "ACTIVE";
            }
            LicenseCache.write(cached);
            logInfo("license cache expiry raised to the signed session date " + cached.expiresAt);
        }
        catch (Throwable t)
        {
            logError("MCP:RSV: failed to sync license cache expiry with the signed session", t);
        }
    }

    /**
     * Repeats the session key request once with the stored licenseKey and machineId
     * (falling back to the license cache when none are stored).
     *
     * @return native result code (0 — session received, 999 — no license data or call failed).
     */
    public static int confirmLicenseRefusal()
    {
        // Uses the values stored by the last initialize that got past the cache read. The license
        // cache is read again only if either value is null.
        String licenseKey = sessionLicenseKey;
        String machineId = sessionMachineId;
        if (licenseKey == null || machineId == null) // nothing stored — read from disk
        {
            LicenseCache.LicenseData cached = LicenseCache.read();
            if (cached == null || cached.licenseKey == null || cached.machineId == null)
                return 999;
            licenseKey = cached.licenseKey;
            machineId = cached.machineId;
        }
        try
        {
            // Changes neither state nor loader, so the caller must act on the returned code
            // itself.
            return NativeBridge.nativeRequestSessionKey(licenseKey, machineId, AES_KEY_SCHEME_VERSION);
        }
        catch (Throwable t)
        {
            logError("MCP:RSV: license refusal confirmation failed", t);
            return 999;
        }
    }

    /** True if the code is one of the license verdict codes (200..203). */
    public static boolean isLicenseVerdict(int code)
    {
        // decodeError maps 200..203 to not found, expired, blocked and tier too low. The technical
        // codes 204..207 fall outside this range.
        return code >= 200 && code <= 203;
    }

    public static ProtectedClassLoader getProtectedLoader() {
        return loader;
    }

    /** Best-effort cleanup. */
    public static synchronized void shutdown() {
        try {
            // Shut down the session only if native has been loaded and initialized.
            if (NativeLoader.isLoaded() && NativeBridge.nativeIsInitialized()) {
                NativeBridge.nativeShutdown();
            }
        } catch (Throwable ignored) {
            // best-effort
        }
        // The reset runs even when the native shutdown threw, so initialize can start over
        // afterwards.
        state = State.NOT_INITIALIZED;
        loader = null;
        lastError = null;
        lastErrorCode = 0;
    }

    /**
     * Logs with a null Throwable. Every caller returns state right after this call, so FAILED is
     * what initialize reports.
     */
    private static void fail(String msg) {
        lastError = msg;
        state = State.FAILED;
        logError("Protection layer FAILED: " + msg, null);
    }

    /**
     * User-facing text for a failed session key request: localized messages for
     * codes 200 and 201, otherwise the code, its decoded name and a support hint.
     */
    private static String licenseFailureText(int rc, LicenseCache.LicenseData cached) {
        // Codes 200 and 201 get end-user messages that bypass decodeError and supportHint. Both
        // messages still end with the machine id.
        if (rc == 200) {
            return "На этом компьютере действующей лицензии нет — возможно, она перенесена на "
                    + "другой ваш компьютер. Чтобы вернуть её сюда, введите свой код активации "
                    + "в окне, которое открылось при запуске, либо на странице Window → "
                    + "Preferences → MCP:RSV → Лицензия. Обращаться в поддержку для этого не нужно."
                    + " machineId=" + cached.machineId;
        }
        if (rc == 201) {
            // A null or empty cached end date drops the parenthesised part entirely, so the
            // message reads smoothly without it.
            String expires = (cached.expiresAt == null || cached.expiresAt.isEmpty())
                    ? ""
                    : " (действовала по " + cached.expiresAt + ")";
            return "Срок действия лицензии закончился" + expires + ". Работа с инструментами "
                    + "прекращена. Чтобы продолжить, продлите лицензию и введите новый код "
                    + "активации на странице настроек MCP:RSV Server. machineId=" + cached.machineId;
        }
        // All other cases — technical.
        return "nativeRequestSessionKey returned " + rc + " (" + decodeError(rc) + ")"
                + supportHint(rc, cached.machineId);
    }

    /**
     * Support-facing hint appended to the error text; empty for codes without one.
     */
    private static String supportHint(int rc, String machineId)
    {
        // Only codes 200..204 and 207 carry a hint, so for 205, 206 and unknown codes the text
        // ends after the decoded name. When called from licenseFailureText, 200 and 201 never
        // reach this method.
        switch (rc)
        {
            case 200:
            case 201:
            case 203:
            case 207:
                return "; machineId=" + machineId
                        + ". При обращении в поддержку сообщите этот machineId.";
            case 204:
                return "; серверы лицензий недоступны, а офлайн-запас отсутствует "
                        + "или исчерпан. Проверьте доступ в интернет; machineId=" + machineId + ".";
            case 202:
                return "; machineId=" + machineId
                        + ". Если в EDT лицензия показана активной — сообщите в поддержку "
                        + "этот machineId: отказ мог прийти от резервного сервера лицензий "
                        + "с устаревшими данными.";
            default:
                return "";
        }
    }

    /** Maps native error codes to short names. */
    private static String decodeError(int rc) {
        switch (rc) {
            case 200: return "license_not_found";
            case 201: return "license_expired";
            case 202: return "license_blocked";
            case 203: return "tier_too_low";
            case 204: return "server_unreachable";
            case 205: return "response_invalid";
            case 206: return "bad_signature";
            case 207: return "machineid_mismatch";
            // Unknown codes keep their number in the text; for example, 42 becomes code=42.
            default:  return "code=" + rc;
        }
    }

    private static void logInfo(String msg) {
        try {
            // Any Throwable from the platform log is swallowed, so logging can never break the
            // bootstrap or shutdown.
            Platform.getLog(ProtectionBootstrap.class)
                    .log(new Status(IStatus.INFO, "com.mivatix.edt.rsv.server", "MCP:RSV: " + msg));
        } catch (Throwable ignored) {
        }
    }

    private static void logError(String msg, Throwable t) {
        try {
            // Carries the Throwable into the status, or null when fail calls it without one.
            Platform.getLog(ProtectionBootstrap.class)
                    .log(new Status(IStatus.ERROR, "com.mivatix.edt.rsv.server", "MCP:RSV: " + msg, t));
        } catch (Throwable ignored) {
        }
    }
}
