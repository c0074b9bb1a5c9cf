/*
 * STAND-IN for the host IDE's workbench (its Eclipse workbench bundles do not resolve here): the
 * members the plug-in calls, written from its calls.
 */
package org.eclipse.ui.menus;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public abstract class WorkbenchWindowControlContribution extends ControlContribution {

    protected WorkbenchWindowControlContribution() {
        this(null);
    }

    protected WorkbenchWindowControlContribution(String id) {
        super(id);
    }

    public IWorkbenchWindow getWorkbenchWindow() {
        return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
    }
}
