/*
 * workbenchDisplay probes for a live display. asyncExecWhenReady either posts the task at once or
 * starts its own daemon waiter thread for that one call. The waiter polls once a second and logs a
 * warning if it gives up.
 */
package com.mivatix.edt.rsv.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Dispatches a {@link Runnable} onto the SWT UI thread, also when the workbench is not
 * running yet: in that case a background daemon thread polls for a live workbench
 * display and hands the request over once it appears.
 * <p>
 * The wait is bounded: if the workbench has not started after {@link #MAX_WAIT_SECONDS}
 * the request is dropped.
 */
public final class UiThread {

    /** Give up waiting for a workbench after this long. */
    private static final int MAX_WAIT_SECONDS = 600;

    /**
     * Static helpers only; no instances.
     */
    private UiThread() {
    }

    /**
     * The live workbench Display, or {@code null} when no workbench is running or its Display is
     * disposed.
     */
    public static Display workbenchDisplay() {
        try {
            if (!PlatformUI.isWorkbenchRunning()) {
                return null;
            }
            Display d = PlatformUI.getWorkbench().getDisplay();
            // A disposed display counts as absent, so no task is posted to a display that has shut
            // down.
            return d == null || d.isDisposed() ? null : d;
        } catch (Throwable t) {
            return null; // a UI/OSGi-absent environment must not fail a worker thread
        }
    }

    /**
     * Runs {@code task} on the UI thread once a live workbench exists — now if it already does,
     * otherwise from a background waiter thread as soon as one is available. A {@code null} task
     * is ignored. If the workbench does not start within the bounded wait, {@code task} is dropped.
     */
    public static void asyncExecWhenReady(Runnable task) {
        if (task == null) {
            return;
        }
        Display d = workbenchDisplay();
        if (d != null) {
            // asyncExec returns at once; the task runs later on the UI thread, even when this is
            // called from the UI thread.
            d.asyncExec(task);
            return;
        }
        Platform.getLog(UiThread.class).log(new Status(IStatus.INFO, "com.mivatix.edt.rsv.server",
                "MCP:RSV: UI request from thread \"" + Thread.currentThread().getName()
                        + "\" deferred until the workbench starts"));
        Thread executor = new Thread(() -> {
            // 600 one-second sleeps bound the wait at about ten minutes. Each pass sleeps before
            // it checks, so a deferred task waits at least one second.
            for (int i = 0; i < MAX_WAIT_SECONDS; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored, and the task is dropped without a log entry.
                    Thread.currentThread().interrupt();
                    return;
                }
                Display live = workbenchDisplay();
                if (live != null) {
                    live.asyncExec(task);
                    return;
                }
            }
            Platform.getLog(UiThread.class).log(new Status(IStatus.WARNING, "com.mivatix.edt.rsv.server",
                    "MCP:RSV: workbench did not start within " + MAX_WAIT_SECONDS
                            + " s — a UI notification was dropped"));
        }, "MCP:RSV-UiWait");
        // A daemon thread, so a pending waiter does not keep the JVM running at shutdown.
        executor.setDaemon(true);
        executor.start();
    }
}
