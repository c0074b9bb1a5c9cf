/*
 * Runs an MCP server inside 1C:EDT as an OSGi bundle activator, with the startup logic split
 * across this class and an ActivatorCore class. On start it initializes the protection layer,
 * registers a launch listener and records the license status. If protection is ready, it loads
 * ActivatorCore reflectively and passes it a Proxy bridge; otherwise the core waits for
 * reinitializeProtectionAndStartCore. The core calls back through the bridge to start and stop the
 * server. Starting the server checks the license, seeds tool-group preferences, refuses when
 * another EDT owns the workspace, then binds with port fallback, registers in InstanceRegistry and
 * starts BasePortGuard. Port, active preset and toolGroup.* settings live in one instance-scope
 * preference node.
 */
package com.mivatix.edt.rsv;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.license.LicenseManager;
import com.mivatix.edt.rsv.license.LicenseTier;
import com.mivatix.edt.rsv.preferences.ToolGroupDefaults;
import com.mivatix.edt.rsv.preferences.ToolGroups;
import com.mivatix.edt.rsv.protection.NativeBridge;
import com.mivatix.edt.rsv.protection.NativeLoader;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.mivatix.edt.rsv.server.AdminDialogDismisser;
import com.mivatix.edt.rsv.server.BasePortGuard;
import com.mivatix.edt.rsv.server.InstanceRegistry;
import com.mivatix.edt.rsv.server.McpServer;
import com.mivatix.edt.rsv.server.PluginIntegrity;
import com.mivatix.edt.rsv.server.RemoteRouter;
import com.mivatix.edt.rsv.tools.yaxunit.DebugProfileCleaner;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener2;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Bundle lifecycle manager.
 *
 * Delegates core operations to ActivatorCore, which is loaded through the protected
 * ClassLoader when the protection layer is ready.
 *
 * Communication: ActivatorCore receives an ActivatorBridge instance (implemented
 * via reflection-based Proxy) instead of calling methods on this class directly.
 */
public class Activator implements BundleActivator {

    /**
     * Also serves as the preference node name, the plugin id on every logged Status, the symbolic
     * name used to find sibling bundles in getStaleBuildWarning, and the Platform.getBundle
     * fallback key.
     */
    public static final String PLUGIN_ID = "com.mivatix.edt.rsv.server"; //$NON-NLS-1$
    /**
     * Read by getConfiguredPort and written by setPort; a stored value outside 1024..65535 is
     * ignored rather than rejected on read.
     */
    private static final String PREF_PORT = "mcp.port"; //$NON-NLS-1$
    private static final String PREF_ACTIVE_PRESET = "activePreset"; //$NON-NLS-1$
    /**
     * Final fallback when neither the preference nor the edt.rsv.mcp.port system property yields a
     * port in 1024..65535.
     */
    public static final int DEFAULT_PORT = 8770;
    /**
     * The failure message reports the last tried port as startPort + PORT_FALLBACK_RANGE - 1, e.g.
     * 8770-8779 for the default port.
     */
    private static final int PORT_FALLBACK_RANGE = 10; // try the base port to base port+9

    /**
     * Set first thing in start and cleared last in stop, so getDefault returns null before
     * activation and after deactivation; getStaleBuildWarning also reads it for a saved context.
     */
    private static volatile Activator plugin;

    private BundleContext bundleContext;
    private McpServer mcpServer;
    /**
     * Starts as VALID until start overwrites it; later rewritten by
     * reinitializeProtectionAndStartCore and by the bridge's setLicenseStatusAtStart.
     * startMcpServerIfLicenseValid does not read it and checks the license afresh.
     */
    private volatile LicenseManager.LicenseStatus licenseStatusAtStart = LicenseManager.LicenseStatus.VALID;
    // A non-null value means the base port is held by a program that is not an RSV instance, so the
    // server was started on fallback port mcpServer.getPort() and an MCP client configured for the
    // base port will not reach it.
    private volatile String basePortForeignWarning;
    // A non-null value means another running 1C:EDT already owns the SAME workspace (its registry entry
    // was confirmed via its health workspace), so MCP is not started here.
    private volatile String workspaceNotOwnedWarning;
    /**
     * Non-null once the core has been constructed; reinitializeProtectionAndStartCore uses it as
     * its "already started" test and stop clears it after the core's stop returns.
     */
    private Object activatorCoreInstance; // typed as Object to avoid loading ActivatorCore directly

    /**
     * Kept so stop can remove the very instance that start registered.
     */
    private DbgPflLaunchListener dbgPflLaunchListener;

    /** Graceful-shutdown window for in-flight tool calls. */
    private static final int GRACEFUL_STOP_SECONDS = 60;

    /**
     * Every preference setter in this class flushes right after writing, so values reach the
     * backing store one key at a time.
     */
    private IEclipsePreferences getPrefs() {
        return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
    }

    @Override
    public void start(BundleContext context) throws Exception {
        // Assigned before any other step so getDefault already works for code reached later in
        // start, including the core.
        plugin = this;
        this.bundleContext = context;
        PluginIntegrity.remember(context.getBundle());

        // Initialize protection layer
        try {
            // Each start step has its own try block so one failing step neither skips the others
            // nor makes bundle activation throw.
            Object state = ProtectionBootstrap.initialize();
            String err = ProtectionBootstrap.getLastError();
            logInfo("MCP:RSV: protection state = " + state //$NON-NLS-1$
                    + (err != null ? " (" + err + ")" : "") //$NON-NLS-1$ //$NON-NLS-2$
                    + " [activating thread: " + Thread.currentThread().getName() //$NON-NLS-1$
                    + ", bundle state: " + bundleStateName(context.getBundle().getState()) + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Throwable t) {
            logError("MCP:RSV: Failed to initialize protection layer", t); //$NON-NLS-1$
        }

        // The admin dialog dismisser only runs when started with -Dedt.rsv.admin=true.
        try {
            // The literal comes first so a missing property (null) gives false instead of a
            // NullPointerException.
            if ("true".equalsIgnoreCase(System.getProperty("edt.rsv.admin"))) { //$NON-NLS-1$ //$NON-NLS-2$
                AdminDialogDismisser.start();
            }
        } catch (Throwable t) {
            // Non-critical: MUST NOT block the lifecycle.
            logError("MCP:RSV: Failed to start admin dialog dismisser", t); //$NON-NLS-1$
        }

        // Removes staged debug profiles when launches terminate.
        try {
            // Registered before the license and protection checks, so staged debug profiles are
            // cleaned up even when the core never starts.
            dbgPflLaunchListener = new DbgPflLaunchListener();
            DebugPlugin.getDefault().getLaunchManager().addLaunchListener(dbgPflLaunchListener);
        } catch (Throwable t) {
            logError("MCP:RSV: Failed to register dbg.pfl launch listener", t); //$NON-NLS-1$
        }

        // Check license status (needed even before ActivatorCore is loaded)
        try {
            licenseStatusAtStart = LicenseManager.checkEffectiveStatus();
        } catch (Throwable t) {
            // A failed check is recorded as NOT_REGISTERED rather than left at the VALID initial
            // value.
            licenseStatusAtStart = LicenseManager.LicenseStatus.NOT_REGISTERED;
            logError("MCP:RSV: Failed to check license status", t); //$NON-NLS-1$
        }

        // Without a ready protection layer the core is started later, after registration.
        if (!ProtectionBootstrap.isReady()) {
            logInfo("MCP:RSV: Protection not ready (license=" + licenseStatusAtStart //$NON-NLS-1$
                + "). Awaiting registration dialog from McpStartup."); //$NON-NLS-1$
            // Returning here leaves activatorCoreInstance null, which is what lets
            // reinitializeProtectionAndStartCore start the core later.
            return;
        }

        // Load and start ActivatorCore via protected classloader
        startActivatorCore();
    }

    /**
     * Loads and starts ActivatorCore via the protected ClassLoader.
     */
    private void startActivatorCore() {
        try {
            Class<?> coreClass = loadCoreClass();
            // The bridge interface must come from the core's own loader: a same-named interface
            // from another loader is a different Class, so getMethod("start", bridgeInterface)
            // would not match.
            Class<?> bridgeInterface = coreClass.getClassLoader()
                .loadClass("com.mivatix.edt.rsv.ActivatorCore$ActivatorBridge"); //$NON-NLS-1$

            // ActivatorCore must have a public no-argument constructor; the field is set before
            // start is invoked.
            activatorCoreInstance = coreClass.getDeclaredConstructor().newInstance();
            Object bridge = createBridgeProxy(bridgeInterface);

            // Core start receives only the proxy and calls back into this class by method name
            // through createBridgeProxy.
            coreClass.getMethod("start", bridgeInterface).invoke(activatorCoreInstance, bridge); //$NON-NLS-1$
        } catch (Throwable t) {
            logError("MCP:RSV: ActivatorCore.start failed", t); //$NON-NLS-1$
            // Background work is scheduled only after the core's start returned normally.
            return;
        }
        // Run the core's background work once the bundle is active.
        scheduleCoreBackgroundWork();
    }

    /**
     * Runs {@code ActivatorCore.startBackgroundWork()} right away if the bundle is {@code ACTIVE};
     * otherwise holds it back until {@code BundleEvent.STARTED}. The listener is removed on
     * {@code STARTED/STOPPING/STOPPED}.
     */
    private void scheduleCoreBackgroundWork() {
        // Null means start never ran, so there is no bundle to watch.
        final BundleContext ctx = bundleContext;
        if (ctx == null) {
            return;
        }
        final Bundle self = ctx.getBundle();
        // While called from start the bundle is still STARTING, so the listener path is taken;
        // when called later from reinitializeProtectionAndStartCore the bundle is normally ACTIVE
        // and the work runs at once.
        if (self.getState() == Bundle.ACTIVE) {
            runCoreBackgroundWork();
            return;
        }
        // An anonymous class is used so the listener can remove itself via this.
        ctx.addBundleListener(new BundleListener() {
            @Override
            public void bundleChanged(BundleEvent event) {
                // Bundle listeners receive events for every bundle in the framework, so events for
                // other bundles are dropped.
                if (event.getBundle() != self) {
                    return;
                }
                int type = event.getType();
                if (type == BundleEvent.STARTED) {
                    ctx.removeBundleListener(this);
                    runCoreBackgroundWork();
                } else if (type == BundleEvent.STOPPING || type == BundleEvent.STOPPED) {
                    // On STOPPING or STOPPED the listener goes away without running the work, so a
                    // bundle that never becomes active never starts it.
                    ctx.removeBundleListener(this);
                }
            }
        });
    }

    /** Invokes {@code ActivatorCore.startBackgroundWork()} reflectively. */
    private void runCoreBackgroundWork() {
        // Read once into a local; null after stop has cleared it, in which case nothing runs.
        final Object core = activatorCoreInstance;
        if (core == null) {
            return;
        }
        try {
            // startBackgroundWork must be a public method without parameters on the core instance.
            core.getClass().getMethod("startBackgroundWork").invoke(core); //$NON-NLS-1$
        } catch (Throwable t) {
            logError("MCP:RSV: ActivatorCore.startBackgroundWork failed", t); //$NON-NLS-1$
        }
    }

    /** Human-readable name of an OSGi Bundle state constant (diagnostics only). */
    private static String bundleStateName(int state) {
        // Bundle states are single-bit constants; any other value, such as a combined mask, is
        // printed as its raw number.
        switch (state) {
            case Bundle.UNINSTALLED: return "UNINSTALLED"; //$NON-NLS-1$
            case Bundle.INSTALLED:   return "INSTALLED"; //$NON-NLS-1$
            case Bundle.RESOLVED:    return "RESOLVED"; //$NON-NLS-1$
            case Bundle.STARTING:    return "STARTING"; //$NON-NLS-1$
            case Bundle.STOPPING:    return "STOPPING"; //$NON-NLS-1$
            case Bundle.ACTIVE:      return "ACTIVE"; //$NON-NLS-1$
            default:                 return String.valueOf(state);
        }
    }

    /**
     * Re-initializes protection and starts the core after registration.
     * Does nothing if ActivatorCore is already running.
     */
    public synchronized void reinitializeProtectionAndStartCore() {
        // Together with synchronized, this check makes repeated registration callbacks do nothing
        // once the core exists; start itself is not synchronized.
        if (activatorCoreInstance != null) return;

        try {
            // Shutting down first forces a fresh initialization instead of keeping the state from
            // the failed attempt at start.
            ProtectionBootstrap.shutdown();
            Object state = ProtectionBootstrap.initialize();
            String err = ProtectionBootstrap.getLastError();
            logInfo("MCP:RSV: protection re-initialized after registration → " //$NON-NLS-1$
                + state
                + (err != null ? " (" + err + ")" : "")); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Throwable t) {
            logError("MCP:RSV: Failed to re-initialize protection layer", t); //$NON-NLS-1$
            return;
        }

        if (!ProtectionBootstrap.isReady()) {
            logError("MCP:RSV: Protection still not ready after registration — " //$NON-NLS-1$
                + "ActivatorCore will NOT start. Last error: " //$NON-NLS-1$
                + ProtectionBootstrap.getLastError(), null);
            return;
        }

        // Re-evaluate license so ActivatorCore sees a consistent snapshot
        try {
            // If the check throws, the previous snapshot is kept.
            licenseStatusAtStart = LicenseManager.checkEffectiveStatus();
        } catch (Throwable ignored) { }

        // This also schedules background work, which normally runs immediately because the bundle
        // is already ACTIVE by now.
        startActivatorCore();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Detach the launch cleanup listener.
        try {
            // Stop order is listener, core, native layer, log, then plugin = null, so the core's
            // stop runs while the native layer is still initialized.
            if (dbgPflLaunchListener != null) {
                DebugPlugin dbg = DebugPlugin.getDefault();
                if (dbg != null) {
                    ILaunchManager lm = dbg.getLaunchManager();
                    if (lm != null) {
                        lm.removeLaunchListener(dbgPflLaunchListener);
                    }
                }
                // Cleared so a repeated stop skips removal.
                dbgPflLaunchListener = null;
            }
        } catch (Throwable ignored) {
            // shutdown cleanup — never block deactivation
        }

        try {
            if (activatorCoreInstance != null) {
                Class<?> coreClass = activatorCoreInstance.getClass();
                Class<?> bridgeInterface = coreClass.getClassLoader()
                    .loadClass("com.mivatix.edt.rsv.ActivatorCore$ActivatorBridge"); //$NON-NLS-1$
                // A new proxy is built for stop; it dispatches to this same Activator, so the core
                // sees the same callbacks as at start.
                Object bridge = createBridgeProxy(bridgeInterface);
                coreClass.getMethod("stop", bridgeInterface).invoke(activatorCoreInstance, bridge); //$NON-NLS-1$
                // Cleared only when the core's stop returned normally; if it throws, the field
                // keeps the instance.
                activatorCoreInstance = null;
            }
        } catch (Throwable t) {
            logError("MCP:RSV: ActivatorCore.stop failed", t); //$NON-NLS-1$
        }

        // Shut down the native protection layer if it was initialized.
        try {
            // isLoaded is checked first so the native initialization query is only made once the
            // native library is loaded.
            if (NativeLoader.isLoaded()
                    && NativeBridge.nativeIsInitialized()) {
                NativeBridge.nativeShutdown();
            }
        } catch (Throwable ignored) {
            // never block bundle deactivation on native cleanup
        }

        logInfo("MCP:RSV Server plugin deactivated"); //$NON-NLS-1$
        // Cleared last so getDefault stays usable while the shutdown steps above run.
        plugin = null;
    }

    /**
     * Runs {@code ActivatorCore.prepareToolCall} for the given tool arguments via the protected
     * ActivatorCore and returns its result.
     */
    public String prepareToolCall(JsonObject arguments) throws Exception {
        // The method is invoked with a null target, so prepareToolCall must be static on
        // ActivatorCore; the class is looked up on every call, and reflection failures, including
        // a wrapped exception from the tool call itself, propagate to the caller.
        Class<?> coreClass = loadCoreClass();
        return (String) coreClass.getMethod("prepareToolCall", //$NON-NLS-1$
            JsonObject.class).invoke(null, arguments);
    }

    /** Loads a class from the protected ClassLoader (or fallback to normal loader). */
    private Class<?> loadCoreClass() throws Exception {
        // When protection is not ready, Class.forName resolves through this class's own loader.
        if (ProtectionBootstrap.isReady()) {
            return ProtectionBootstrap.getProtectedLoader()
                .loadProtectedClass("com.mivatix.edt.rsv.ActivatorCore"); //$NON-NLS-1$
        }
        // Fallback to this class's own loader
        return Class.forName("com.mivatix.edt.rsv.ActivatorCore"); //$NON-NLS-1$
    }

    /** Creates a Proxy implementing ActivatorBridge that delegates to this Activator. */
    private Object createBridgeProxy(Class<?> bridgeInterface) {
        // Dispatch uses only the method name, so overloads cannot be told apart, and any other
        // method, including toString, equals and hashCode called on the proxy, throws
        // UnsupportedOperationException.
        return Proxy.newProxyInstance(
            bridgeInterface.getClassLoader(),
            new Class<?>[] { bridgeInterface },
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getBundleContext": return getBundleContext(); //$NON-NLS-1$
                    case "startMcpServerIfLicenseValid": startMcpServerIfLicenseValid(); return null; //$NON-NLS-1$
                    case "stopMcpServer": stopMcpServerInternal(); return null; //$NON-NLS-1$
                    case "stopMcpServerGracefully": stopMcpServerGracefully(); return null; //$NON-NLS-1$
                    case "setLicenseStatusAtStart":
                        // The core must pass a LicenseStatus of the type loaded by this bundle,
                        // otherwise the cast throws.
                        licenseStatusAtStart = (LicenseManager.LicenseStatus) args[0];
                        return null;
                    default: throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    public void startMcpServerIfLicenseValid() {
        // Idempotent: do nothing while a server is already running.
        if (mcpServer != null && mcpServer.isRunning()) {
            return;
        }
        LicenseManager.LicenseStatus status;
        try {
            // The license is checked afresh here instead of trusting licenseStatusAtStart, so a
            // status that changed since activation is honoured.
            status = LicenseManager.checkEffectiveStatus();
        } catch (Throwable t) {
            logError("MCP:RSV: license status check failed — MCP Server not started", t); //$NON-NLS-1$
            return;
        }
        if (status != LicenseManager.LicenseStatus.VALID) {
            // Not entitled to run — leave the server down.
            logInfo("MCP:RSV: MCP Server not started — license status " + status); //$NON-NLS-1$
            return;
        }
        // Seed the tool-access preset from the license tier for a fresh workspace before the server
        // starts; a workspace with an active preset or saved toolGroup.* settings is left alone.
        applyDefaultProfileForFreshWorkspace();
        // The configured port is only the base; the server may end up on one of the next nine
        // ports.
        startServerWithPortFallback(getConfiguredPort());
        // Refresh the status-bar MCP indicator; the class is resolved reflectively.
        try {
            // initialize=true runs the UI class's static setup; when the class or its
            // refreshStatus method is unavailable, the failure is ignored.
            Class.forName("com.mivatix.edt.rsv.ui.McpStatusContribution", true, //$NON-NLS-1$
                    getClass().getClassLoader())
                    .getMethod("refreshStatus").invoke(null); //$NON-NLS-1$
        } catch (Throwable ignored) {
            // Non-critical UI convenience.
        }
    }

    /**
     * Stops the server immediately (no drain window).
     */
    private void stopMcpServerInternal() {
        // A drain of zero stops the server without waiting for in-flight calls.
        stopMcpServerInternal(0);
    }

    /** Stops the server, letting in-flight calls finish within {@link #GRACEFUL_STOP_SECONDS}. */
    public void stopMcpServerGracefully() {
        stopMcpServerInternal(GRACEFUL_STOP_SECONDS);
    }

    /**
     * The guard and registry entry are dropped before the server stops, and each step swallows its
     * own failure so the later steps still run; the stored warnings are left as they are.
     */
    private void stopMcpServerInternal(int drainSeconds) {
        // Release the base-port guard first.
        try { BasePortGuard.stop(); } catch (Throwable ignored) { }
        // Drop our registry entry so other EDT instances stop seeing this one.
        try { InstanceRegistry.unregister(); } catch (Throwable ignored) { }
        if (mcpServer != null) {
            try {
                mcpServer.stop(drainSeconds);
            } catch (Exception ignored) {
            }
            // Cleared even if stop threw, so a later start always creates a new server.
            mcpServer = null;
        }
    }

    public static Activator getDefault() {
        return plugin;
    }

    /**
     * The bundle this class was loaded from, resolved via {@link FrameworkUtil}. Falls back to the
     * lookup by symbolic name only if {@code FrameworkUtil} gives nothing.
     */
    private static Bundle selfBundle() {
        // Platform.getBundle can also return null; callers either check for null or catch the
        // resulting exception.
        try {
            Bundle self = FrameworkUtil.getBundle(Activator.class);
            if (self != null) return self;
        } catch (Throwable ignored) { }
        return Platform.getBundle(PLUGIN_ID);
    }

    public static String getPluginVersion() {
        // Major.minor.micro only, without the qualifier.
        try {
            Bundle b = selfBundle();
            // A bundle version 1.2.3.abc yields "1.2.3"; a null bundle throws, and the catch turns
            // that into "unknown".
            Version v = b.getVersion();
            return v.getMajor() + "." + v.getMinor() + "." + v.getMicro(); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Exception e) {
            return "unknown"; //$NON-NLS-1$
        }
    }

    /**
     * Full installed version including the qualifier.
     */
    public static String getPluginBuildId() {
        try {
            // For the same bundle this returns "1.2.3.abc", qualifier included.
            return selfBundle().getVersion().toString();
        } catch (Exception e) {
            return "unknown"; //$NON-NLS-1$
        }
    }

    /**
     * Returns a user-facing warning when a NEWER bundle with this plugin's symbolic name is installed
     * than the one running, or when the running bundle itself is already uninstalled; {@code null}
     * otherwise. Uninstalled copies are not counted as newer. Pure OSGi state.
     */
    public static String getStaleBuildWarning() {
        try {
            Bundle self = selfBundle();
            if (self == null) return null;
            // OSGi gives no context for a bundle that is not starting, active or stopping, so the
            // context saved at start is used instead.
            BundleContext ctx = self.getBundleContext();
            if (ctx == null) {
                Activator a = plugin;
                ctx = a != null ? a.bundleContext : null;
            }
            if (ctx == null) return null;
            Version loaded = self.getVersion();
            Version newer = null;
            // Keeps the highest version strictly above the loaded one: loaded 1.2.0 with 1.3.0 and
            // 1.4.0 installed gives newer = 1.4.0; equal or lower versions never count.
            for (Bundle b : ctx.getBundles()) {
                if (!PLUGIN_ID.equals(b.getSymbolicName())) continue;      // same plugin across versions
                if (b.getState() == Bundle.UNINSTALLED) continue;          // removed -> not a live newer version
                if (b.getVersion().compareTo(loaded) > 0
                        && (newer == null || b.getVersion().compareTo(newer) > 0)) {
                    newer = b.getVersion();
                }
            }
            if (newer != null) {
                return "Работает MCP:RSV Server " + loaded + ", но установлена более новая версия " //$NON-NLS-1$ //$NON-NLS-2$
                        + newer + ". До перезапуска 1C:EDT изменения новой версии не действуют."; //$NON-NLS-1$
            }
            // The running version itself was uninstalled: a restart is needed.
            if (self.getState() == Bundle.UNINSTALLED) {
                return "Работает MCP:RSV Server " + loaded //$NON-NLS-1$
                        + ", эта версия уже снята с установки. Перезапустите 1C:EDT, чтобы вызовы обслуживала установленная версия."; //$NON-NLS-1$
            }
            return null;
        } catch (Throwable t) {
            return null;                                                   // detection must never break callers
        }
    }

    /** Convenience: true when {@link #getStaleBuildWarning()} is non-null (an updated-but-not-restarted build). */
    public static boolean isStaleBuild() {
        // The bundle list is scanned again on each call; no result is cached.
        return getStaleBuildWarning() != null;
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }

    public McpServer getMcpServer() {
        return mcpServer;
    }

    public LicenseManager.LicenseStatus getLicenseStatusAtStart() {
        return licenseStatusAtStart;
    }

    public boolean getGroupEnabled(String groupId) {
        // A missing or empty value falls back to the tier default; any stored text other than
        // "true" (case-insensitive) reads as false.
        String value = getPrefs().get("toolGroup." + groupId, null); //$NON-NLS-1$
        if (value == null || value.isEmpty()) {
            return getGroupDefault(groupId);
        }
        return Boolean.parseBoolean(value);
    }

    public void setGroupEnabled(String groupId, boolean enabled) {
        IEclipsePreferences prefs = getPrefs();
        // A failed flush is only logged, and the value stays in the in-memory node.
        prefs.putBoolean("toolGroup." + groupId, enabled); //$NON-NLS-1$
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            logError("Failed to flush preferences for group: " + groupId, e); //$NON-NLS-1$
        }
    }

    /** Removes explicit user preference for a group, reverting to tier-based default. */
    public void clearGroupSetting(String groupId) {
        IEclipsePreferences prefs = getPrefs();
        // With the key gone, getGroupEnabled falls back to getGroupDefault for this group.
        prefs.remove("toolGroup." + groupId); //$NON-NLS-1$
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            logError("Failed to flush preferences for group: " + groupId, e); //$NON-NLS-1$
        }
    }

    public int getConfiguredPort() {
        // Priority: preference > system property > default
        int pref = getPrefs().getInt(PREF_PORT, -1);
        if (pref >= 1024 && pref <= 65535) {
            return pref;
        }
        // Fall back to system property
        int prop = Integer.getInteger("edt.rsv.mcp.port", DEFAULT_PORT);
        if (prop >= 1024 && prop <= 65535) {
            return prop;
        }
        return DEFAULT_PORT;
    }

    public void setPort(int port) {
        // Uses the same bounds as getConfiguredPort, so a stored port is always honoured; storing
        // it does not restart the server.
        if (port < 1024 || port > 65535) {
            throw new IllegalArgumentException("Port must be between 1024 and 65535"); //$NON-NLS-1$
        }
        IEclipsePreferences prefs = getPrefs();
        prefs.putInt(PREF_PORT, port);
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            logError("Failed to flush port preference", e); //$NON-NLS-1$
        }
    }

    /**
     * Restarts MCP server on a different port.
     */
    public void restartServerOnPort(int newPort) {
        // The server is stopped without an explicit drain time, and the registry entry is dropped
        // and written again by startServerWithPortFallback with the new port once it starts.
        try { BasePortGuard.stop(); } catch (Throwable ignored) { }
        try { InstanceRegistry.unregister(); } catch (Throwable ignored) { }
        if (mcpServer != null) {
            try {
                mcpServer.stop();
            } catch (Exception ignored) {
            }
            mcpServer = null;
        }
        // newPort becomes the base for fallback and for the guard; it is not persisted, which is
        // setPort's job.
        startServerWithPortFallback(newPort);
    }

    /**
     * Tries to start MCP server starting at startPort, incrementing
     * on bind failure up to PORT_FALLBACK_RANGE attempts. Does nothing when
     * another running instance owns this workspace.
     */
    private void startServerWithPortFallback(int startPort) {
        // Never bind while another EDT owns this workspace (see workspaceNotOwnedWarning).
        String ownership = workspaceOwnershipProblem();
        // The ownership check runs before any bind, so a refused start neither opens a port nor
        // writes a registry entry.
        if (ownership != null) {
            // Kept for getWorkspaceNotOwnedWarning; nothing else is started.
            workspaceNotOwnedWarning = ownership;
            logError("MCP:RSV: " + ownership, null); //$NON-NLS-1$
            return;
        }
        workspaceNotOwnedWarning = null;
        Exception lastException = null;
        // With base 8770 the attempts run 8770, 8771, … up to 8779, and the first success ends the
        // loop.
        for (int port = startPort; port < startPort + PORT_FALLBACK_RANGE; port++) {
            try {
                // A fresh McpServer is built for each port; an exception from the constructor or
                // from start moves on to the next port.
                McpServer server = new McpServer(port);
                server.start();
                // The field is set only after start returns, so a failed attempt never replaces
                // it.
                this.mcpServer = server;
                logInfo("MCP:RSV Server started successfully on port " + port //$NON-NLS-1$
                    + ", build " + getPluginBuildId()); //$NON-NLS-1$
                // Report a newer installed (or uninstalled running) build in the Error Log.
                String staleBuild = getStaleBuildWarning();
                if (staleBuild != null) {
                    logError("MCP:RSV: " + staleBuild, null); //$NON-NLS-1$
                }
                break;
            } catch (Exception e) {
                lastException = e;
            }
        }

        // lastException holds the failure from the last port tried, because every earlier one was
        // overwritten.
        if (mcpServer == null || !mcpServer.isRunning()) {
            logError("Failed to start MCP Server on ports " + startPort //$NON-NLS-1$
                + "-" + (startPort + PORT_FALLBACK_RANGE - 1), lastException); //$NON-NLS-1$
            return;
        }

        // Register this instance with its port and workspace.
        try {
            String workspacePath = ResourcesPlugin.getWorkspace().getRoot()
                    .getLocation().toOSString();
            // The port registered is the one actually bound, which may differ from startPort.
            InstanceRegistry.register(mcpServer.getPort(), workspacePath);
        } catch (Throwable t) {
            logError("Failed to register MCP instance in registry", t); //$NON-NLS-1$
        }

        // Warn when the base port is held by something that is not an RSV instance.
        clearBasePortForeignWarning();
        // The warning is raised only when fallback happened and whatever holds the base port is
        // not an RSV instance: base 8770 held by another program with the server on 8771 gives the
        // warning, while 8770 held by another EDT with this plugin gives none.
        if (mcpServer.getPort() != startPort && !RemoteRouter.isRsvInstance(startPort)) {
            basePortForeignWarning = "Базовый порт " + startPort //$NON-NLS-1$
                + " занят посторонней программой (не другой 1С:EDT с этим плагином) — сервер поднят на " //$NON-NLS-1$
                + "порту " + mcpServer.getPort() + ". ИИ-клиент, настроенный на порт " + startPort //$NON-NLS-1$ //$NON-NLS-2$
                + ", попадёт не в плагин. Освободите порт " + startPort + " и перезапустите сервер " //$NON-NLS-1$ //$NON-NLS-2$
                + "(значок MCP:RSV в статусной строке) ИЛИ задайте плагину другой порт в настройках MCP:RSV " //$NON-NLS-1$
                + "и укажите его же в конфигурации ИИ-клиента (.mcp.json)."; //$NON-NLS-1$
            logError("MCP:RSV: " + basePortForeignWarning, null); //$NON-NLS-1$
        }

        // Guard the base port while the server runs on its actual port.
        try { BasePortGuard.start(startPort, mcpServer.getPort()); } catch (Throwable t) {
            logError("Failed to start base port guard", t); //$NON-NLS-1$
        }
    }

    /** User-facing base-port warning, or {@code null} when the base port is ours or held by an RSV instance. */
    public String getBasePortForeignWarning() {
        return basePortForeignWarning;
    }

    /**
     * User-facing warning when another running 1C:EDT already owns the workspace this instance is bound
     * to (so this one must not serve it — see {@link #workspaceNotOwnedWarning}), or {@code null} when
     * no such owner was found.
     */
    public String getWorkspaceNotOwnedWarning() {
        return workspaceNotOwnedWarning;
    }

    /**
     * For every OTHER live registry entry on THE SAME workspace, checks whether that entry's health
     * endpoint reports the same workspace. Returns a user-facing warning when such an owner exists, or
     * {@code null} otherwise. Never throws (a failure returns null).
     */
    private String workspaceOwnershipProblem() {
        try {
            // The raw path is used in the message; comparisons below use only the canonical form.
            String ws = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
            if (ws == null || ws.isEmpty()) {
                return null;
            }
            String myCanon = RemoteRouter.canonicalWorkspace(ws);
            // A match needs two things: a live registry entry naming the same workspace, and that
            // instance's health endpoint confirming it. A stale entry whose health reply is null
            // or names another workspace is skipped.
            for (InstanceRegistry.Instance other : InstanceRegistry.readOthersAlive()) {
                if (!myCanon.equals(RemoteRouter.canonicalWorkspace(other.workspace))) {
                    continue;
                }
                String owned = RemoteRouter.healthWorkspace(other.port);
                if (owned != null && myCanon.equals(RemoteRouter.canonicalWorkspace(owned))) {
                    return "Рабочая область " + ws + " уже открыта другим запущенным экземпляром 1С:EDT " //$NON-NLS-1$ //$NON-NLS-2$
                            + "(процесс " + other.pid + ", порт " + other.port + ") — этот экземпляр её не получил, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            + "поэтому MCP-сервер здесь не поднят и в список запущенных сред не записан. Так сделано " //$NON-NLS-1$
                            + "намеренно: иначе соседние среды видели бы одни и те же проекты и переставали выполнять " //$NON-NLS-1$
                            + "вызовы по имени проекта («открыт сразу в нескольких EDT»). Работайте в том экземпляре, " //$NON-NLS-1$
                            + "где рабочая область открыта, либо запустите этот с другой рабочей областью."; //$NON-NLS-1$
                }
            }
            return null;
        } catch (Throwable t) {
            logError("MCP:RSV: не удалось проверить владение рабочей областью", t); //$NON-NLS-1$
            // Any failure lets the server start, as if no owner had been found.
            return null; // never block startup
        }
    }

    /** Resets the foreign-base-port warning. */
    public void clearBasePortForeignWarning() {
        basePortForeignWarning = null;
    }

    public boolean getGroupDefault(String groupId) {
        IEclipsePreferences prefs = getPrefs();
        // The lambda lets ToolGroupDefaults read the stored values of other groups while deciding
        // this group's default for the current tier.
        return ToolGroupDefaults.isEnabledByDefault(groupId, getCurrentTier(),
            gid -> prefs.get("toolGroup." + gid, null)); //$NON-NLS-1$
    }

    /** Returns the active preset name, or null if none set. */
    public String getActivePreset() {
        String value = getPrefs().get(PREF_ACTIVE_PRESET, null);
        // An empty stored string counts as no preset.
        return (value == null || value.isEmpty()) ? null : value;
    }

    /** Sets the active preset (or clears it when null). Persists to preferences. */
    public void setActivePreset(String preset) {
        IEclipsePreferences prefs = getPrefs();
        if (preset == null) {
            // Removing the key rather than storing null makes getActivePreset return null
            // afterwards.
            prefs.remove(PREF_ACTIVE_PRESET);
        } else {
            prefs.put(PREF_ACTIVE_PRESET, preset);
        }
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            logError("Failed to flush activePreset preference", e); //$NON-NLS-1$
        }
    }

    /** Current license tier as defined by LicenseManager. Defaults to ANALYST on error. */
    public LicenseTier getCurrentTier() {
        try {
            // Any exception from the tier lookup yields ANALYST, the lowest profile in the switch
            // below.
            return LicenseManager.getTier();
        } catch (Exception e) {
            return LicenseTier.ANALYST;
        }
    }

    /**
     * Applies the default tool-access profile for a fresh workspace: does nothing if an
     * {@code activePreset} is set or any explicit {@code toolGroup.*} setting exists.
     * Failures are logged and leave things untouched.
     */
    private void applyDefaultProfileForFreshWorkspace() {
        try {
            if (getActivePreset() != null) return;
            IEclipsePreferences prefs = getPrefs();
            // prefs.keys() can throw BackingStoreException, which the catch below logs.
            for (String key : prefs.keys()) {
                if (key.startsWith("toolGroup.")) { //$NON-NLS-1$
                    // Explicit per-group settings exist — keep them.
                    return;
                }
            }
            // Reached only when there is neither a preset nor any toolGroup.* key.
            applyDefaultProfileForTier();
        } catch (Exception e) {
            logError("Failed to apply default profile for fresh workspace", e); //$NON-NLS-1$
        }
    }

    /**
     * Applies the default tool-access profile for the current tier.
     * Sets all groups according to their minTier + activePreset.
     * Does nothing if user already has an activePreset (explicit customization).
     */
    public void applyDefaultProfileForTier() {
        if (getActivePreset() != null) return;
        LicenseTier tier = getCurrentTier();
        String preset;
        LicenseTier tierThreshold;
        // UNKNOWN or any other tier falls to the default branch and gets the analyst profile.
        switch (tier) {
            case DEVELOPER:
                preset = "developer"; //$NON-NLS-1$
                tierThreshold = LicenseTier.DEVELOPER;
                break;
            case ARCHITECT:
                preset = "architect"; //$NON-NLS-1$
                tierThreshold = LicenseTier.ARCHITECT;
                break;
            case ARCHITECT_PRO:
                preset = "architect_pro"; //$NON-NLS-1$
                tierThreshold = LicenseTier.ARCHITECT_PRO;
                break;
            case ANALYST:
            default:
                preset = "analyst"; //$NON-NLS-1$
                tierThreshold = LicenseTier.ANALYST;
                break;
        }

        for (ToolGroups.GroupInfo g : ToolGroups.ALL_GROUPS) {
            // Groups the tier covers get an explicit true; the others lose any stored value and
            // fall back to getGroupDefault. Every call flushes separately.
            if (tierThreshold.includes(g.minTier)) {
                setGroupEnabled(g.id, true);
            } else {
                clearGroupSetting(g.id);
            }
        }

        // The preset is written last; if the loop stops partway, the toolGroup.* keys already
        // written make the next fresh-workspace check leave things as they are.
        setActivePreset(preset);
        logInfo("Applied default profile '" + preset + "' for tier " + tier); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Handles a license tier change (e.g. after re-authentication). When the new tier is known and
     * differs from the old one, and the active preset is the old tier's default preset, the preset
     * is cleared and the default profile for the new tier is applied. Otherwise nothing changes.
     */
    public void syncPresetOnTierChange(String oldTierName, String newTierName) {
        try {
            LicenseTier oldTier = LicenseTier.fromStringOrUnknown(oldTierName);
            LicenseTier newTier = LicenseTier.fromStringOrUnknown(newTierName);
            // An unrecognised new tier, or one equal to the old tier, changes nothing.
            if (newTier == LicenseTier.UNKNOWN || newTier == oldTier) return;
            String activePreset = getActivePreset();
            // Only a preset equal to the old tier's default is replaced: from DEVELOPER to
            // ARCHITECT with preset "developer", the profile becomes "architect", while a preset
            // named "custom" is kept.
            if (activePreset == null || !activePreset.equals(defaultPresetFor(oldTier))) return;
            // The preset must be cleared first, because applyDefaultProfileForTier returns early
            // while one is set.
            setActivePreset(null);
            applyDefaultProfileForTier();
        } catch (Exception e) {
            logError("Failed to sync profile after tier change", e); //$NON-NLS-1$
        }
    }

    /** Name of the default preset for a tier. */
    private static String defaultPresetFor(LicenseTier tier) {
        // Matches the mapping in applyDefaultProfileForTier; UNKNOWN maps to "analyst".
        switch (tier) {
            case DEVELOPER:
                return "developer"; //$NON-NLS-1$
            case ARCHITECT:
                return "architect"; //$NON-NLS-1$
            case ARCHITECT_PRO:
                return "architect_pro"; //$NON-NLS-1$
            default:
                return "analyst"; //$NON-NLS-1$
        }
    }

    private void logInfo(String message) {
        // The log is looked up on every call.
        ILog log = Platform.getLog(getClass());
        log.log(new Status(IStatus.INFO, PLUGIN_ID, message));
    }

    private void logError(String message, Throwable t) {
        ILog log = Platform.getLog(getClass());
        // t may be null for message-only errors such as the warnings logged above.
        log.log(new Status(IStatus.ERROR, PLUGIN_ID, message, t));
    }

    /**
     * Deletes staged debug profiles when launches terminate.
     * All failures swallowed — cleanup must never affect plugin lifecycle.
     */
    public static final class DbgPflLaunchListener implements ILaunchesListener2 {
        /**
         * Only termination triggers cleanup; the other callbacks are required by
         * ILaunchesListener2 and do nothing.
         */
        @Override public void launchesAdded(ILaunch[] launches) { }
        @Override public void launchesChanged(ILaunch[] launches) { }
        @Override public void launchesRemoved(ILaunch[] launches) { }
        @Override
        public void launchesTerminated(ILaunch[] launches) {
            try {
                // Every staged profile is cleaned up regardless of which launches ended, once per
                // terminated batch.
                DebugProfileCleaner.cleanupAll();
            } catch (Throwable ignore) {
                // never block plugin lifecycle on staged-file cleanup
            }
        }
    }
}
