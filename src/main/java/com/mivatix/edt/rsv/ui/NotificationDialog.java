/*
 * Shows a modal message with one OK button, an unchecked suppress checkbox and an optional link.
 * show skips empty messages, maps the level to an icon kind, and defers building the dialog to the
 * UI thread. There the dialog blocks until it is closed, and the toggle callback then runs if the
 * box was ticked.
 */
package com.mivatix.edt.rsv.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal notification dialog with an OK button, a «don't show again» checkbox and,
 * when a URL is given, a clickable link below the message.
 */
public final class NotificationDialog extends MessageDialogWithToggle {

    /** Dialog title. */
    private static final String TITLE = "MCP:RSV — Уведомление";
    /** Label of the «don't show again» checkbox. */
    private static final String SUPPRESS_LABEL = "Больше не показывать это сообщение";

    /**
     * A null or empty value means no link area is created.
     */
    private final String url; // may be null

    private NotificationDialog(Shell shell, String message, int kind, String url) {
        // OK is the only button and the default at index 0. The image is null, so the icon comes
        // from kind, and the checkbox starts unticked.
        super(shell, TITLE, null, message, kind,
                new String[] { IDialogConstants.OK_LABEL }, 0, SUPPRESS_LABEL, false);
        this.url = url;
    }

    /** Adds the clickable link below the message, only when a URL is present. */
    @Override
    protected Control createCustomArea(Composite parent) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        Link link = new Link(parent, SWT.NONE);
        // The link takes its href as written, with no entities decoded, and can hold no quote
        // there, so a quote is percent-encoded; in the visible text "&&" shows one "&", which
        // alone would mark a mnemonic: a?b=1&c=2 is launched and shown as it is.
        link.setText("<a href=\"" + url.replace("\"", "%22") + "\">"
                + url.replace("&", "&&") + "</a>");
        link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // e.text carries the href of the clicked anchor, which Program.launch hands to the
                // system handler.
                if (e.text != null && !e.text.isEmpty()) {
                    Program.launch(e.text);
                }
            }
        });
        // The link fills the available width and does not grow vertically.
        link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return link;
    }

    /**
     * Shows the dialog modally on the UI thread, deferred until the workbench is running.
     * A {@code null}/empty {@code message} is skipped.
     *
     * @param level    {@code critical} / {@code error} → error icon, {@code warning} / {@code warn}
     *                 → warning icon, anything else → information icon
     * @param message  the dialog body
     * @param url      optional link target (rendered under the message when present)
     * @param runOnToggle invoked on the UI thread only when the «don't show again»
     *                    checkbox is ticked; may be {@code null}
     */
    public static void show(String level, String message, String url, Runnable runOnToggle) {
        if (message == null || message.isEmpty()) {
            return;
        }
        // The level is resolved on the caller's thread, before the deferral.
        int kind = resolveKind(level);
        UiThread.asyncExecWhenReady(() -> {
            // On the UI thread Display.getCurrent is non-null, but there may be no active shell,
            // and the dialog then has no parent.
            Display display = Display.getCurrent();
            Shell active = display == null ? null : display.getActiveShell();
            NotificationDialog dialog = new NotificationDialog(active, message, kind, url);
            // Blocking is needed so that the toggle state is read only after the user closes the
            // dialog.
            dialog.setBlockOnOpen(true);
            dialog.open();
            // The callback runs only when the checkbox was ticked, on the UI thread and after the
            // dialog has closed.
            if (dialog.getToggleState() && runOnToggle != null) {
                try {
                    runOnToggle.run();
                } catch (Throwable t) {
                    // never fail the UI thread, but tell why the choice was not kept
                    Platform.getLog(NotificationDialog.class).log(new Status(IStatus.WARNING, "com.mivatix.edt.rsv.server", //$NON-NLS-1$
                            "MCP:RSV: failed to keep the notification choice", t)); //$NON-NLS-1$
                }
            }
        });
    }

    /** Maps the notification level onto the matching MessageDialog kind. */
    private static int resolveKind(String level) {
        // A null level counts as info. The level is trimmed and lowercased, so " WARN " becomes
        // "warn" and gives WARNING, and unknown values give INFORMATION.
        String l = level == null ? "info" : level.trim().toLowerCase();
        switch (l) {
            case "critical":
            case "error":
                return MessageDialog.ERROR;
            case "warning":
            case "warn":
                return MessageDialog.WARNING;
            default:
                return MessageDialog.INFORMATION;
        }
    }
}
