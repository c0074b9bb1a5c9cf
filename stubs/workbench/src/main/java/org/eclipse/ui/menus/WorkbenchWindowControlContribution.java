/*
 * STAND-IN for the host IDE's workbench (its Eclipse workbench bundles do not resolve here): the
 * members the plug-in calls, written from its calls.
 */
package org.eclipse.ui.menus;

import org.eclipse.jface.action.ControlContribution;

public abstract class WorkbenchWindowControlContribution extends ControlContribution {

    protected WorkbenchWindowControlContribution() {
        super(null);
    }
}
