/*
 * At workbench startup, reads the license status recorded by the activator. A blocked status is
 * only logged. For unregistered, expired or server-rejected states, the registration dialog is
 * scheduled on the UI thread with a notice for that state. A successful registration then
 * reinitializes protection, applies the default profile and starts the server, in that order.
 */
package com.mivatix.edt.rsv.ui;

import com.mivatix.edt.rsv.Activator;
import com.mivatix.edt.rsv.license.LicenseManager;
import com.mivatix.edt.rsv.license.RegistrationDialog;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Class registered as the startup entry point via {@code org.eclipse.ui.startup}.
 * Eclipse instantiates this class during workbench startup.
 */
public class McpStartup implements IStartup {
    private static final String PLUGIN_ID = "com.mivatix.edt.rsv.server";

    @Override
    public void earlyStartup() {
        ILog log = Platform.getLog(getClass());
        log.log(new Status(IStatus.INFO, PLUGIN_ID, "MCP:RSV earlyStartup() — checking license status"));

        Activator activator = Activator.getDefault();
        // With no activator instance, nothing is checked and no dialog is scheduled.
        if (activator == null) return;

        LicenseManager.LicenseStatus status = activator.getLicenseStatusAtStart();

        if (status == LicenseManager.LicenseStatus.BLOCKED) {
            // Entering a code does not lift a block, so the registration dialog is not shown.
            log.log(new Status(IStatus.WARNING, PLUGIN_ID,
                    "MCP:RSV: license blocked — registration dialog is not shown "
                    + "(entering a code does not lift a block)"));
            return;
        }

        // Any other status falls through without a dialog.
        if (status == LicenseManager.LicenseStatus.NOT_REGISTERED
                || status == LicenseManager.LicenseStatus.EXPIRED
                || status == LicenseManager.LicenseStatus.SERVER_REJECTED) {
            // Show the registration dialog with the state-specific notice once the workbench is ready.
            String notice = LicenseManager.startupNotice(status);
            // earlyStartup is called off the UI thread, so the dialog is deferred. The notice is
            // computed here, before the deferral.
            UiThread.asyncExecWhenReady(() -> showRegistrationDialog(activator, log, notice));
        }
    }

    /** Shows the registration dialog; runs on the UI thread. */
    private void showRegistrationDialog(Activator activator, ILog log, String notice) {
        try {
            // The shell stays null when no workbench window is active, and the dialog then opens
            // without a parent.
            Shell shell = null;
            if (PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
                shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            }
            RegistrationDialog dialog = new RegistrationDialog(shell, notice);

            // The three follow-up steps run only when open() reports success; a cancelled dialog
            // starts nothing.
            if (dialog.open()) {
                log.log(new Status(IStatus.INFO, PLUGIN_ID, "MCP:RSV: Registration successful. Starting MCP Server..."));
                activator.reinitializeProtectionAndStartCore();
                activator.applyDefaultProfileForTier();
                activator.startMcpServerIfLicenseValid();
            } else {
                log.log(new Status(IStatus.WARNING, PLUGIN_ID, "MCP:RSV: Registration cancelled. MCP Server will not start."));
            }
        } catch (Exception e) {
            // Exceptions are logged here instead of being thrown on the UI thread.
            log.log(new Status(IStatus.ERROR, PLUGIN_ID, "MCP:RSV: Error showing registration dialog", e));
        }
    }
}
