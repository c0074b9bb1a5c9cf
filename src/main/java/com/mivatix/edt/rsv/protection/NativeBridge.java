/*
 * Declares the Java side of a JNI binding: numeric status codes and static native methods whose
 * bodies live in the library that NativeLoader loads. Under standard JNI rules, calling any of
 * these methods before NativeLoader.load has succeeded throws UnsatisfiedLinkError. Methods
 * returning int report RSV_OK or one of the codes below, and nativeLastError with
 * nativeLastErrorMessage describe the latest failure. The codes are grouped by hundreds:
 * lifecycle, environment checks, license and server response, cache, decryption, and a single
 * internal catch-all.
 */
package com.mivatix.edt.rsv.protection;

/**
 * Прослойка JNI к нативной библиотеке RSV (rsv-native.dll / .so / .dylib).
 *
 * <p>{@link NativeLoader} загружает её через {@link System#load}
 * после распаковки из OSGi-бандла.
 *
 * <p>Методы, возвращающие {@code int}, возвращают {@link #RSV_OK}
 * или один из кодов ошибки {@code RSV_ERR_*}.
 */
public final class NativeBridge {

    // Коды ошибок нативного слоя.
    public static final int RSV_OK                           = 0;
    /**
     * The native code returns raw ints, so each value here has to stay equal to the number the
     * library actually returns. As static final int constants they are inlined into calling
     * classes, which must be recompiled if a value changes.
     */
    public static final int RSV_ERR_ALREADY_INITIALIZED      = 1;
    public static final int RSV_ERR_NOT_INITIALIZED          = 2;
    public static final int RSV_ERR_OUT_OF_MEMORY            = 3;

    /**
     * Codes in the 100s report checks on the running environment rather than on the license.
     */
    public static final int RSV_ERR_DEBUGGER_DETECTED        = 100;
    public static final int RSV_ERR_TAMPER_DETECTED          = 101;

    /**
     * Codes in the 200s cover the license itself and the server exchange, from an unreachable
     * server through a response that fails parsing, signature or machine-id checks.
     */
    public static final int RSV_ERR_LICENSE_NOT_FOUND        = 200;
    public static final int RSV_ERR_LICENSE_EXPIRED          = 201;
    public static final int RSV_ERR_LICENSE_BLOCKED          = 202;
    public static final int RSV_ERR_LICENSE_TIER_TOO_LOW     = 203;
    public static final int RSV_ERR_SERVER_UNREACHABLE       = 204;
    public static final int RSV_ERR_RESPONSE_INVALID         = 205;
    public static final int RSV_ERR_RESPONSE_BAD_SIGNATURE   = 206;
    public static final int RSV_ERR_RESPONSE_MACHINEID_MISMATCH = 207;

    /**
     * Codes in the 300s concern the cached license data and its grace period.
     */
    public static final int RSV_ERR_CACHE_NOT_FOUND          = 300;
    public static final int RSV_ERR_CACHE_CORRUPTED          = 301;
    public static final int RSV_ERR_GRACE_EXPIRED            = 302;

    /**
     * Codes in the 400s come from class decryption and key availability.
     */
    public static final int RSV_ERR_DECRYPTION_FAILED        = 400;
    public static final int RSV_ERR_KEY_NOT_AVAILABLE        = 401;

    /**
     * Catch-all for failures that fit none of the groups above.
     */
    public static final int RSV_ERR_INTERNAL                 = 999;

    // Конструктор закрыт — статический фасад.
    private NativeBridge() {
    }

    /**
     * Инициализация нативной библиотеки.
     *
     * @return {@link #RSV_OK} или код ошибки.
     */
    public static native int nativeInit();

    /** Завершение работы нативной библиотеки. */
    public static native void nativeShutdown();

    /** Инициализирована ли нативная библиотека. */
    public static native boolean nativeIsInitialized();

    /** Последний возникший код ошибки. */
    public static native int nativeLastError();

    /** Текстовое описание последней ошибки для логов/UI. */
    public static native String nativeLastErrorMessage();

    /** Версия нативной библиотеки. */
    public static native String nativeVersion();

    /** Идентификатор машины. */
    public static native String nativeGetMachineId();

    /**
     * Запрос сессионного ключа.
     *
     * @return {@link #RSV_OK} или код ошибки.
     */
    public static native int nativeRequestSessionKey(String serverUrl,
                                                     String licenseKey,
                                                     String machineId);

    /** true, если сессионный ключ уже получен. */
    public static native boolean nativeHasSession();

    /** Тариф пользователя. */
    public static native String nativeGetTier();

    /**
     * Расшифровка защищённого класса.
     *
     * @param encrypted зашифрованные байты класса.
     * @return расшифрованный байт-код (.class).
     */
    public static native byte[] nativeDecryptClass(byte[] encrypted);

    /** Webhook-URL. */
    public static native String nativeGetWebhookUrl();

    /** URL прокси-вебхука. */
    public static native String nativeGetProxyWebhookUrl();

    /** URL второго прокси-вебхука. */
    public static native String nativeGetProxy2WebhookUrl();

    /** Дата окончания лицензии. */
    public static native String nativeGetExpiresAt();

    /**
     * Проверка подписи данных runtime-stubs.
     *
     * @param typeBytes проверяемые байты
     * @param signature подпись
     * @return true, если подпись валидна.
     */
    public static native boolean nativeVerifyStubs(byte[] typeBytes, byte[] signature);

    /**
     * Подписывает данные пробной лицензии (Trial).
     *
     * @param machineId     идентификатор машины
     * @param tier          тариф
     * @param expiresAtUnix Unix timestamp окончания пробного периода
     * @return подпись
     */
    public static native String nativeSignTrial(String machineId,
                                                String tier,
                                                long expiresAtUnix);
}
