/*
 * Forwards debug-profile cleanup to a core object created once through reflection. The core is
 * loaded through the protection layer when it is ready and from the ordinary class path otherwise.
 * Both public calls swallow every failure and return a "failed: " message or an empty list instead
 * of throwing.
 */
package com.mivatix.edt.rsv.tools.yaxunit;

import com.mivatix.edt.rsv.protection.ProtectionBootstrap;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * Facade for the protected DebugProfileCleanerCore, called via reflection.
 */
public final class DebugProfileCleaner {

    private static final String CORE_FQN =
            "com.mivatix.edt.rsv.tools.yaxunit.DebugProfileCleanerCore";

    /**
     * Null until the first successful initialization; a failure leaves it null, so each later call
     * retries.
     */
    private static volatile Object core;
    private static volatile Method mCleanup;
    private static volatile Method mCleanupAll;

    private DebugProfileCleaner() {}

    private static synchronized Object getCore() {
        if (core == null) {
            try {
                Class<?> coreClass;
                if (ProtectionBootstrap.isReady()) {
                    coreClass = ProtectionBootstrap.getProtectedLoader().loadProtectedClass(CORE_FQN);
                } else {
                    coreClass = Class.forName(CORE_FQN);
                }
                core = coreClass.getDeclaredConstructor().newInstance();
                // Both handles are resolved right after construction under the same lock, so
                // cleanup and cleanupAll can invoke them directly.
                mCleanup = coreClass.getMethod("cleanup", String.class);
                mCleanupAll = coreClass.getMethod("cleanupAll");
            } catch (Throwable e) {
                throw new RuntimeException("Failed to initialize DebugProfileCleanerCore: " + e.getMessage(), e);
            }
        }
        return core;
    }

    /**
     * Remove debug profile entries for the given product family.
     *
     * @param family product family name
     * @return status message from the core, or "failed: ..." on error
     */
    public static String cleanup(String family) {
        try {
            Object c = getCore();
            return (String) mCleanup.invoke(c, family);
        } catch (Throwable e) {
            // Reflection wraps core exceptions in InvocationTargetException, whose own message is
            // typically null, so a failure inside the core can read as "failed: null".
            return "failed: " + e.getMessage();
        }
    }

    /**
     * Remove all debug profile entries; returns an empty list on error.
     */
    @SuppressWarnings("unchecked")
    public static List<String> cleanupAll() {
        try {
            Object c = getCore();
            // Unchecked cast: the elements are not checked here, so a non-String element would
            // fail only where it is read.
            return (List<String>) mCleanupAll.invoke(c);
        } catch (Throwable e) {
            // Collections.emptyList is immutable, so callers must not add to the returned list.
            return Collections.emptyList();
        }
    }
}
