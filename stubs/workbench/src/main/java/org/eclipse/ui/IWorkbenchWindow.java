/*
 * STAND-IN for the host IDE's workbench (its Eclipse workbench bundles do not resolve here): the
 * members the plug-in calls, written from its calls.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchWindow {
    Shell getShell();
}
