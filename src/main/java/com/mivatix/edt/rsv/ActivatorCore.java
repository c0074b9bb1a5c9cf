/*
 * The part of the start-up that Activator loads by name through the protection layer. start asks
 * the Activator, through the bridge, to start the MCP server (which checks the licence itself);
 * stop lets in-flight calls drain. startBackgroundWork asks the licence server once, in a
 * background thread, about the cached licence and hands the reply on: a changed tier to the
 * tool profile, an offered version to UpdateManager, a message to NotificationDialog.
 */
package com.mivatix.edt.rsv;

import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.license.LicenseCache;
import com.mivatix.edt.rsv.license.LicenseWebhookClient;
import com.mivatix.edt.rsv.ui.NotificationDialog;
import com.mivatix.edt.rsv.update.UpdateManager;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

public class ActivatorCore {

    /** Preference key of the notification the user chose not to see again. */
    private static final String PREF_DISMISSED_NOTIFICATION = "notification.dismissed"; //$NON-NLS-1$

    /** Callbacks into the Activator; the proxy dispatches by method name. */
    public interface ActivatorBridge {
        BundleContext getBundleContext();
        void startMcpServerIfLicenseValid();
        void stopMcpServer();
        void stopMcpServerGracefully();
        void setLicenseStatusAtStart(com.mivatix.edt.rsv.license.LicenseManager.LicenseStatus status);
    }

    public ActivatorCore() {
    }

    public void start(ActivatorBridge bridge) {
        bridge.startMcpServerIfLicenseValid();
    }

    public void stop(ActivatorBridge bridge) {
        bridge.stopMcpServerGracefully();
    }

    /** Runs the licence server's check in a daemon thread and returns at once. */
    public void startBackgroundWork() {
        Thread t = new Thread(ActivatorCore::checkWithLicenseServer, "MCP:RSV licence check"); //$NON-NLS-1$
        t.setDaemon(true);
        t.start();
    }

    private static void checkWithLicenseServer() {
        LicenseCache.LicenseData cached = LicenseCache.read();
        if (cached == null || cached.licenseKey == null || cached.machineId == null) return;
        String version = Activator.getPluginVersion();
        LicenseWebhookClient.CheckResponse check;
        try {
            check = LicenseWebhookClient.checkLicense(cached.machineId, cached.licenseKey, null, null, version);
        } catch (Exception e) {
            log(IStatus.WARNING, "MCP:RSV: licence check failed: " + e.getMessage()); //$NON-NLS-1$
            return;
        }
        log(IStatus.INFO, "MCP:RSV: licence check: valid=" + check.valid + ", status=" + check.status); //$NON-NLS-1$ //$NON-NLS-2$
        Activator activator = Activator.getDefault();
        if (check.valid && check.tier != null && !check.tier.equalsIgnoreCase(cached.tier)) {
            String oldTier = cached.tier;
            try {
                cached.tier = check.tier;
                LicenseCache.write(cached);
            } catch (Exception e) {
                log(IStatus.WARNING, "MCP:RSV: failed to save the licence tier: " + e.getMessage()); //$NON-NLS-1$
            }
            if (activator != null) activator.syncPresetOnTierChange(oldTier, check.tier);
        }
        if (check.latestVersion != null && check.updateUrl != null) {
            UpdateManager.offerIfAvailable(version, check.latestVersion, check.updateUrl,
                    check.updateUrlBackup, check.updateSize, check.updateSha256, check.updateSig);
        }
        if (check.notificationText != null && !check.notificationText.isEmpty()) {
            String id = check.notificationId;
            String dismissed = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).get(PREF_DISMISSED_NOTIFICATION, null);
            if (id == null || !id.equals(dismissed)) {
                NotificationDialog.show(check.notificationLevel, check.notificationText, check.notificationUrl,
                        () -> rememberDismissed(id));
            }
        }
    }

    private static void rememberDismissed(String notificationId) {
        if (notificationId == null) return;
        try {
            var prefs = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
            prefs.put(PREF_DISMISSED_NOTIFICATION, notificationId);
            prefs.flush();
        } catch (Exception e) {
            log(IStatus.WARNING, "MCP:RSV: failed to save the dismissed notification: " + e.getMessage()); //$NON-NLS-1$
        }
    }

    private static void log(int severity, String message) {
        ILog log = Platform.getLog(ActivatorCore.class);
        log.log(new Status(severity, Activator.PLUGIN_ID, message));
    }
}
