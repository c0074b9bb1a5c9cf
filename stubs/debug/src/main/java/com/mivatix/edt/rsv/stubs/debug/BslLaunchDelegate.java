/*
 * STAND-IN for the host IDE's 1C application launch (not available here): a debug launch of the
 * configuration's project, module and entry method starts a BslDebugTarget that walks the module.
 */
package com.mivatix.edt.rsv.stubs.debug;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

public class BslLaunchDelegate implements ILaunchConfigurationDelegate {

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        IFile module = ResourcesPlugin.getWorkspace().getRoot()
            .getProject(configuration.getAttribute(BslLineBreakpoint.ATTR_PROJECT, ""))
            .getFile(new Path("src/" + configuration.getAttribute(BslLineBreakpoint.ATTR_MODULE, "")));
        BslDebugTarget target = new BslDebugTarget(launch, module, configuration.getAttribute(BslLineBreakpoint.ATTR_METHOD, ""));
        launch.addDebugTarget(target);
        target.start();
    }
}
