/*
 * Checked exception for protection-layer failures that can carry a native error code. The three
 * shorter constructors all delegate to the four-argument one, using 0 when no code is given and
 * null when no cause is given.
 */
package com.mivatix.edt.rsv.protection;

/**
 * Checked exception raised by the protection layer.
 *
 * <p>{@link #getNativeErrorCode()} carries the native error code when one is
 * known, otherwise 0.</p>
 */
public class ProtectionException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Native error code (0 — code was unavailable). */
    private final int nativeErrorCode;

    public ProtectionException(String message) {
        this(message, 0, null);
    }

    public ProtectionException(String message, Throwable cause) {
        this(message, 0, cause);
    }

    /** With a native error code. */
    public ProtectionException(String message, int nativeErrorCode) {
        this(message, nativeErrorCode, null);
    }

    public ProtectionException(String message, int nativeErrorCode, Throwable cause) {
        super(message, cause);
        this.nativeErrorCode = nativeErrorCode;
    }

    /** Native error code (0 — code was unavailable). */
    public int getNativeErrorCode() {
        return nativeErrorCode;
    }
}
