/*
 * STAND-IN for the host IDE's 1C debug model (not available here): a line breakpoint in a BSL
 * module, of the model BslDebugTarget serves.
 */
package com.mivatix.edt.rsv.stubs.debug;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.LineBreakpoint;

public class BslLineBreakpoint extends LineBreakpoint {

    public static final String MODEL_ID = "com.mivatix.edt.rsv.stubs.debug";
    public static final String MARKER = "com.mivatix.edt.rsv.stubs.debug.lineBreakpointMarker";
    /** The host's 1C application launch type, here its stand-in's. */
    public static final String LAUNCH_TYPE = "com.mivatix.edt.rsv.stubs.debug.application";
    public static final String ATTR_PROJECT = "project";
    public static final String ATTR_MODULE = "modulePath";
    public static final String ATTR_METHOD = "methodName";

    /** For the breakpoint manager, which restores breakpoints from their markers. */
    public BslLineBreakpoint() {
    }

    /** A breakpoint at the line (1-based) of the module file, registered with the breakpoint manager. */
    public BslLineBreakpoint(IResource module, int line) throws CoreException {
        IMarker marker = module.createMarker(MARKER);
        setMarker(marker);
        marker.setAttribute(IMarker.LINE_NUMBER, line);
        marker.setAttribute(IMarker.MESSAGE, module.getName() + " [строка " + line + "]");
        marker.setAttribute(ENABLED, true);
        marker.setAttribute(ID, MODEL_ID);
        DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(this);
    }

    @Override
    public String getModelIdentifier() {
        return MODEL_ID;
    }
}
