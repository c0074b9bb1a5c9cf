/*
 * STAND-IN for the host IDE's workbench (its Eclipse workbench bundles do not resolve here): the
 * members the plug-in calls, written from its calls.
 * The workbench runs while a thread of the host runs an SWT display; its window is the shell the
 * host's screens registered (see internal.standin.HostScreens).
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class PlatformUI {

    private static volatile Shell window;

    private PlatformUI() {}

    /** The host's main window, for getActiveWorkbenchWindow. */
    public static void setWindow(Shell shell) {
        window = shell;
    }

    public static boolean isWorkbenchRunning() {
        return display() != null;
    }

    public static IWorkbench getWorkbench() {
        Display display = display();
        if (display == null) throw new IllegalStateException("Workbench has not been created yet.");
        return new IWorkbench() {
            @Override
            public Display getDisplay() {
                return display;
            }

            @Override
            public IWorkbenchWindow getActiveWorkbenchWindow() {
                Shell shell = window;
                return shell == null || shell.isDisposed() ? null : () -> shell;
            }

            @Override
            public boolean restart() {
                return false;
            }
        };
    }

    private static Display display() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Display d = Display.findDisplay(thread);
            if (d != null && !d.isDisposed()) return d;
        }
        return null;
    }
}
