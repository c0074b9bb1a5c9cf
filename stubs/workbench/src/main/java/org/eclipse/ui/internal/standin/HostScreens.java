/*
 * STAND-IN for the host IDE's workbench window (not available here): the host's part for the
 * plug-in's screens and no more. On the calling thread it runs a display with a window whose
 * status bar holds the org.eclipse.ui.menus controls, runs the org.eclipse.ui.startup
 * contributions off the UI thread as the workbench does, opens the preference dialog on the first
 * contributed page, and runs the event loop until the window is closed.
 */
package org.eclipse.ui.internal.standin;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public final class HostScreens {

    private HostScreens() {}

    public static void open() throws Exception {
        Display display = Display.getDefault();
        Shell window = new Shell(display);
        window.setText("1C:EDT (стенд-ин)");
        window.setLayout(new GridLayout(1, false));
        Label area = new Label(window, SWT.NONE);
        area.setText("Рабочая область среды разработки");
        area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Composite status = new Composite(window, SWT.BORDER);
        status.setLayout(new GridLayout(8, false));
        status.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
        new Label(status, SWT.NONE).setText("Строка состояния:");
        for (IConfigurationElement control : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus")) {
            for (IConfigurationElement toolbar : control.getChildren("toolbar")) {
                for (IConfigurationElement item : toolbar.getChildren("control")) {
                    ((ControlContribution) item.createExecutableExtension("class")).fill(status);
                }
            }
        }
        window.setSize(900, 200);
        PlatformUI.setWindow(window);
        window.open();
        for (IConfigurationElement startup : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup")) {
            IStartup task = (IStartup) startup.createExecutableExtension("class");
            new Thread(task::earlyStartup, "Workbench early startup").start();
        }
        IConfigurationElement[] pages = Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.preferencePages");
        if (pages.length > 0) {
            PreferenceDialog preferences = PreferencesUtil.createPreferenceDialogOn(window, pages[0].getAttribute("id"), null, null);
            preferences.setBlockOnOpen(false);
            preferences.open();
        }
        while (!window.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
    }
}
