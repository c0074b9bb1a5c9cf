/*
 * Forwards application update, state queries, sync-flow reset and extension redeploy to one core
 * object that is created on first use and reached only through reflection. The core class comes
 * from the protection layer's loader when it is ready and from the ordinary class path otherwise.
 * Only the three-argument update uses a Method resolved during initialization. The other calls
 * look up their method by name and parameter types on every invocation. Update variants rethrow
 * failures as RuntimeException, while the query, reset and redeploy calls turn any failure into
 * null or an error object.
 */
package com.mivatix.edt.rsv.tools.yaxunit;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Facade for the protected ApplicationUpdaterCore, called via reflection.
 */
public final class ApplicationUpdater {

    /**
     * Fully qualified name of the protected core class.
     */
    private static final String CORE_FQN =
            "com.mivatix.edt.rsv.tools.yaxunit.ApplicationUpdaterCore";

    /**
     * Shared by all calls and assigned inside the synchronized getCore; it stays null when
     * construction fails, so a later call retries initialization.
     */
    private static volatile Object core;
    /**
     * Cached handle for update(IProject, String, Mode), resolved in the same initialization step
     * as core.
     */
    private static volatile Method mUpdate;

    private ApplicationUpdater() {}

    /**
     * Synchronized so only one thread builds the core; any load, construction or lookup failure is
     * wrapped in a RuntimeException, which callers either catch or let propagate.
     */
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
                mUpdate = coreClass.getMethod("update", IProject.class, String.class,
                        SessionQuestionInterceptor.Mode.class);
            } catch (Throwable e) {
                throw new RuntimeException("Failed to initialize ApplicationUpdaterCore: " + e.getMessage(), e);
            }
        }
        return core;
    }

    /**
     * Standard update: mode=OFF.
     */
    public static JsonObject update(IProject project, String applicationId) {
        return update(project, applicationId, SessionQuestionInterceptor.Mode.OFF);
    }

    /**
     * Returns the update state of the application as reported by the core,
     * or {@code null} if it cannot be read.
     */
    public static String getUpdateState(IProject project, String applicationId) {
        try {
            Object c = getCore();
            // The method is resolved on the core's runtime class, so it must be public with
            // exactly these parameter types; a missing method, a non-String result or a core
            // exception all end up as null.
            return (String) c.getClass()
                    .getMethod("getUpdateState", IProject.class, String.class)
                    .invoke(c, project, applicationId);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns the equality state of the application as reported by the core,
     * or {@code null} if it cannot be read.
     */
    public static String getEqualityState(IProject project, String applicationId) {
        try {
            Object c = getCore();
            return (String) c.getClass()
                    .getMethod("getEqualityState", IProject.class, String.class)
                    .invoke(c, project, applicationId);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Resets a stuck sync flow for the application. On failure returns
     * {@code {found: false, reset: false, error}}.
     */
    public static JsonObject resetStuckSyncFlow(IProject project, String applicationId) {
        try {
            Object c = getCore();
            return (JsonObject) c.getClass()
                    .getMethod("resetStuckSyncFlow", IProject.class, String.class)
                    .invoke(c, project, applicationId);
        } catch (Throwable e) {
            JsonObject r = new JsonObject();
            r.addProperty("found", false);
            r.addProperty("reset", false);
            // When the core itself threw, InvocationTargetException wraps the real exception, so
            // its cause's message is reported. Otherwise, for example on an initialization
            // failure, the caught exception's own message is used.
            r.addProperty("error", "Снятие застрявшего сеанса синхронизации не удалось: "
                    + (e instanceof java.lang.reflect.InvocationTargetException
                            && e.getCause() != null ? e.getCause() : e).getMessage());
            return r;
        }
    }

    /**
     * Redeploys an extension via the core. On failure returns a JSON object
     * with an {@code error} message.
     */
    public static JsonObject redeployExtension(IProject source, IProject anyProject,
                                                String extensionName) {
        try {
            Object c = getCore();
            return (JsonObject) c.getClass()
                    .getMethod("redeployExtension", IProject.class, IProject.class, String.class)
                    .invoke(c, source, anyProject, extensionName);
        } catch (Throwable e) {
            // Same unwrapping as in resetStuckSyncFlow, so the error text shows the core's failure
            // rather than the reflection wrapper.
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null
                    ? e.getCause() : e;
            JsonObject r = new JsonObject();
            r.addProperty("error", "Публикация расширения не удалась: " + cause.getMessage());
            return r;
        }
    }

    /**
     * Update with configurable mode.
     */
    public static JsonObject update(IProject project, String applicationId, SessionQuestionInterceptor.Mode mode) {
        try {
            Object c = getCore();
            // getCore must run first because mUpdate is assigned only there.
            return (JsonObject) mUpdate.invoke(c, project, applicationId, mode);
        } catch (java.lang.reflect.InvocationTargetException iae) {
            // Unwraps InvocationTargetException so the rethrown exception carries the core's own
            // failure as both cause and message.
            Throwable cause = iae.getCause() != null ? iae.getCause() : iae;
            throw new RuntimeException("ApplicationUpdaterCore.update failed: " + cause.getMessage(), cause);
        } catch (Throwable e) {
            throw new RuntimeException("ApplicationUpdaterCore.update reflective call failed: " + e.getMessage(), e);
        }
    }

    /**
     * Update with mode and force flag.
     */
    public static JsonObject update(IProject project, String applicationId, SessionQuestionInterceptor.Mode mode, boolean force) {
        // The overloads chain: this one passes null options, the next passes a null monitor, and
        // all end in the six-parameter core method, which is a different core method from the one
        // the three-argument update calls.
        return update(project, applicationId, mode, force, null);
    }

    /**
     * Update with mode, force flag and options.
     */
    public static JsonObject update(IProject project, String applicationId, SessionQuestionInterceptor.Mode mode, boolean force, JsonObject options) {
        return update(project, applicationId, mode, force, options, null);
    }

    /**
     * Full-arity variant: additionally takes a progress monitor passed to the core.
     */
    public static JsonObject update(IProject project, String applicationId, SessionQuestionInterceptor.Mode mode, boolean force, JsonObject options, IProgressMonitor monitor) {
        try {
            Object c = getCore();
            // Looked up on every call rather than cached, so the core must declare this exact
            // signature with a primitive boolean. Otherwise NoSuchMethodException surfaces as the
            // "reflective call failed" RuntimeException.
            return (JsonObject) c.getClass()
                    .getMethod("update", IProject.class, String.class, SessionQuestionInterceptor.Mode.class, boolean.class, JsonObject.class, IProgressMonitor.class)
                    .invoke(c, project, applicationId, mode, force, options, monitor);
        } catch (java.lang.reflect.InvocationTargetException iae) {
            Throwable cause = iae.getCause() != null ? iae.getCause() : iae;
            throw new RuntimeException("ApplicationUpdaterCore.update failed: " + cause.getMessage(), cause);
        } catch (Throwable e) {
            throw new RuntimeException("ApplicationUpdaterCore.update reflective call failed: " + e.getMessage(), e);
        }
    }
}
