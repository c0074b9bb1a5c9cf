/*
 * In admin mode (edt.rsv.admin=true) a daemon thread watches, twice a second, for the modal
 * dialogs ModalDialogProbe finds blocking tool calls, and closes each such dialog on the UI thread,
 * logging what it closed. Outside admin mode start does nothing.
 */
package com.mivatix.edt.rsv.bootstrap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mivatix.edt.rsv.Activator;
import com.mivatix.edt.rsv.server.AdminHandler;
import com.mivatix.edt.rsv.server.ModalDialogProbe;
import com.mivatix.edt.rsv.ui.UiThread;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class AdminDialogDismisserCore {

    /**
     * A shell counts as modal when its style has any one of the three modal bits; dismiss skips
     * shells whose style shares none of them.
     */
    private static final int MODAL = SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL | SWT.PRIMARY_MODAL;
    /**
     * Holds the running watcher thread, or null when none runs; start checks it under the class
     * lock, so a second call while the thread lives starts nothing, and the thread clears it on
     * exit so a later start can launch a new one.
     */
    private static volatile Thread watcher;

    private AdminDialogDismisserCore() {
    }

    public static synchronized void start() {
        // Boolean.getBoolean is true only when the system property is the text "true", ignoring
        // case; any other value or no value leaves start doing nothing.
        if (!Boolean.getBoolean(AdminHandler.ADMIN_ENABLED_PROPERTY) || watcher != null) return;
        watcher = new Thread(AdminDialogDismisserCore::watch, "MCP:RSV admin dialog dismisser"); //$NON-NLS-1$
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void watch() {
        // The property is read again on every pass, so clearing it stops the thread within about
        // half a second.
        while (Boolean.getBoolean(AdminHandler.ADMIN_ENABLED_PROPERTY)) {
            JsonArray dialogs = ModalDialogProbe.blockingDialogs();
            Display display = UiThread.workbenchDisplay();
            if (dialogs != null && display != null) {
                Set<String> titles = new HashSet<>();
                // Each probe entry must carry a string "title" member; the titles are gathered
                // here on the watcher thread and matched to shells later on the UI thread.
                for (JsonElement d : dialogs) titles.add(d.getAsJsonObject().get("title").getAsString()); //$NON-NLS-1$
                // asyncExec queues the dismiss and does not wait, so SWT shells are touched only
                // on the UI thread; if the UI thread is busy, several queued runs may pile up.
                display.asyncExec(() -> dismiss(display, titles));
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
        watcher = null;
    }

    private static void dismiss(Display display, Set<String> titles) {
        for (Shell shell : display.getShells()) {
            if (shell.isDisposed() || !shell.isVisible() || (shell.getStyle() & MODAL) == 0) continue;
            // A shell with null text is matched as the empty title, and the text is trimmed before
            // the lookup.
            String title = shell.getText() == null ? "" : shell.getText().trim();
            if (!titles.contains(title)) continue;
            // close asks the shell to close as the window's close button would, so the dialog's
            // own close handling still runs.
            shell.close();
            Platform.getLog(AdminDialogDismisserCore.class).log(new Status(IStatus.INFO, Activator.PLUGIN_ID,
                "MCP:RSV: admin mode: closed the modal dialog \"" + title + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
