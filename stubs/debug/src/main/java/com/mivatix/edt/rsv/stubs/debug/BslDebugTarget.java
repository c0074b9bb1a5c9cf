/*
 * STAND-IN for the host IDE's 1C debug model (not available here). A debug target that executes
 * nothing: its one thread walks the module's text from the entry method's first line, line by
 * line, going into a method of the module where a line calls one (stepInto, resume) and stopping
 * at the model's line breakpoints. Frames are the methods walked into; the variables of a frame
 * are the method's parameters and the names the lines walked so far assign, with the value a
 * line gives them when it is a literal.
 */
package com.mivatix.edt.rsv.stubs.debug;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class BslDebugTarget extends DebugElement implements IDebugTarget {

    private static final Pattern METHOD = Pattern.compile(
        "^\\s*(?:Процедура|Функция|Procedure|Function)\\s+([\\p{L}_][\\p{L}\\p{N}_]*)\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern END = Pattern.compile("^\\s*(?:КонецПроцедуры|КонецФункции|EndProcedure|EndFunction)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern ASSIGN = Pattern.compile("^\\s*([\\p{L}_][\\p{L}\\p{N}_]*)\\s*=\\s*(.+?);?\\s*$");
    private static final Pattern LITERAL = Pattern.compile("^(-?\\d+(\\.\\d+)?|\"[^\"]*\"|Истина|Ложь|True|False|Неопределено|Undefined)$");

    private final ILaunch launch;
    private final IFile module;
    private final String entry;
    private final BslThread thread = new BslThread();
    private String[] lines = new String[0];
    /** Method name → [declaration line, end line], 0-based. */
    private final Map<String, int[]> methods = new LinkedHashMap<>();
    private final Deque<Frame> frames = new ArrayDeque<>();
    private boolean terminated;

    BslDebugTarget(ILaunch launch, IFile module, String entry) {
        super(null);
        this.launch = launch;
        this.module = module;
        this.entry = entry;
    }

    /** One method walked into: its current line (0-based) and the variables named so far. */
    private final class Frame extends DebugElement implements IStackFrame {
        final String method;
        int line;
        final Map<String, String> variables = new LinkedHashMap<>();

        Frame(String method) {
            super(BslDebugTarget.this);
            this.method = method;
            int[] range = methods.get(method);
            Matcher m = METHOD.matcher(lines[range[0]]);
            if (m.find()) {
                for (String p : m.group(2).split(",")) {
                    String name = p.replaceFirst("(?i)^\\s*(Знач|Val)\\s+", "").replaceFirst("=.*$", "").trim();
                    if (!name.isEmpty()) variables.put(name, "Неопределено");
                }
            }
            line = range[0];
            advance();
        }

        /** To the next line of code of the method; false at its end. */
        boolean advance() {
            int end = methods.get(method)[1];
            do {
                line++;
            } while (line < end && (lines[line].trim().isEmpty() || lines[line].trim().startsWith("//")));
            return line < end;
        }

        @Override public String getModelIdentifier() { return BslLineBreakpoint.MODEL_ID; }
        @Override public IThread getThread() { return thread; }
        @Override public IVariable[] getVariables() {
            List<IVariable> out = new ArrayList<>();
            variables.forEach((k, v) -> out.add(new Variable(k, v)));
            return out.toArray(new IVariable[0]);
        }
        @Override public boolean hasVariables() { return !variables.isEmpty(); }
        @Override public int getLineNumber() { return line + 1; }
        @Override public int getCharStart() { return -1; }
        @Override public int getCharEnd() { return -1; }
        @Override public String getName() { return method; }
        @Override public org.eclipse.debug.core.model.IRegisterGroup[] getRegisterGroups() { return new org.eclipse.debug.core.model.IRegisterGroup[0]; }
        @Override public boolean hasRegisterGroups() { return false; }
        @Override public boolean canStepInto() { return thread.canStepInto(); }
        @Override public boolean canStepOver() { return thread.canStepOver(); }
        @Override public boolean canStepReturn() { return thread.canStepReturn(); }
        @Override public boolean isStepping() { return false; }
        @Override public void stepInto() throws DebugException { thread.stepInto(); }
        @Override public void stepOver() throws DebugException { thread.stepOver(); }
        @Override public void stepReturn() throws DebugException { thread.stepReturn(); }
        @Override public boolean canResume() { return thread.canResume(); }
        @Override public boolean canSuspend() { return false; }
        @Override public boolean isSuspended() { return thread.isSuspended(); }
        @Override public void resume() throws DebugException { thread.resume(); }
        @Override public void suspend() { }
        @Override public boolean canTerminate() { return !terminated; }
        @Override public boolean isTerminated() { return terminated; }
        @Override public void terminate() { BslDebugTarget.this.terminate(); }
    }

    /** A variable with its value: a literal the text assigned, or Неопределено. */
    private final class Variable extends DebugElement implements IVariable, IValue {
        private final String name;
        private final String value;

        Variable(String name, String value) {
            super(BslDebugTarget.this);
            this.name = name;
            this.value = value;
        }

        @Override public String getModelIdentifier() { return BslLineBreakpoint.MODEL_ID; }
        @Override public IValue getValue() { return this; }
        @Override public String getName() { return name; }
        @Override public String getReferenceTypeName() { return "Произвольный"; }
        /**
         * In this stub this is always false, even after a walked line assigns the name a new
         * literal, whereas Eclipse's IVariable.hasValueChanged reports whether the value changed
         * since the last suspend.
         */
        @Override public boolean hasValueChanged() { return false; }
        @Override public void setValue(String expression) { }
        @Override public void setValue(IValue v) { }
        @Override public boolean supportsValueModification() { return false; }
        @Override public boolean verifyValue(String expression) { return false; }
        @Override public boolean verifyValue(IValue v) { return false; }
        @Override public String getValueString() { return value; }
        @Override public boolean isAllocated() { return true; }
        @Override public IVariable[] getVariables() { return new IVariable[0]; }
        @Override public boolean hasVariables() { return false; }
    }

    private final class BslThread extends DebugElement implements IThread {
        private boolean suspended;

        BslThread() {
            super(BslDebugTarget.this);
        }

        @Override public String getModelIdentifier() { return BslLineBreakpoint.MODEL_ID; }
        @Override public IStackFrame[] getStackFrames() { return frames.toArray(new IStackFrame[0]); }
        @Override public boolean hasStackFrames() { return suspended && !frames.isEmpty(); }
        @Override public int getPriority() { return 0; }
        @Override public IStackFrame getTopStackFrame() { return frames.peek(); }
        @Override public String getName() { return "Поток 1С"; }
        /**
         * In this stub this is always empty, even when a line breakpoint suspended the thread,
         * whereas Eclipse's IThread.getBreakpoints returns the breakpoints that caused the
         * suspend.
         */
        @Override public IBreakpoint[] getBreakpoints() { return new IBreakpoint[0]; }
        @Override public boolean canResume() { return suspended; }
        @Override public boolean canSuspend() { return false; }
        @Override public boolean isSuspended() { return suspended; }
        @Override public void resume() { run(false, 0); }
        @Override public void suspend() { }
        @Override public boolean canStepInto() { return suspended; }
        @Override public boolean canStepOver() { return suspended; }
        @Override public boolean canStepReturn() { return suspended && frames.size() > 1; }
        @Override public boolean isStepping() { return false; }
        @Override public void stepInto() { run(true, Integer.MAX_VALUE); }
        @Override public void stepOver() { run(true, frames.size()); }
        @Override public void stepReturn() { run(true, frames.size() - 1); }
        @Override public boolean canTerminate() { return !terminated; }
        @Override public boolean isTerminated() { return terminated; }
        @Override public void terminate() { BslDebugTarget.this.terminate(); }
    }

    void start() throws CoreException {
        try (InputStream in = module.getContents(true)) {
            lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n", -1);
        } catch (java.io.IOException e) {
            throw new DebugException(new org.eclipse.core.runtime.Status(4, BslLineBreakpoint.MODEL_ID, e.getMessage()));
        }
        for (int i = 0; i < lines.length; i++) {
            Matcher m = METHOD.matcher(lines[i]);
            if (!m.find()) continue;
            int end = i;
            while (end < lines.length - 1 && !END.matcher(lines[end]).find()) end++;
            methods.put(m.group(1), new int[] { i, end });
        }
        if (!methods.containsKey(entry)) {
            throw new DebugException(new org.eclipse.core.runtime.Status(4, BslLineBreakpoint.MODEL_ID, "Нет метода " + entry + " в модуле"));
        }
        fireCreationEvent();
        frames.push(new Frame(entry));
        thread.suspended = true;
        if (!breakpointAt(frames.peek())) run(false, 0);
        else suspend(DebugEvent.BREAKPOINT);
    }

    /**
     * Walks on: a step stops at the next line with at most depth frames (the call's own frames
     * entered on the way), a resume (step false) only at a breakpoint; the end of the entry method
     * terminates the target.
     */
    private synchronized void run(boolean step, int depth) {
        if (terminated || !thread.suspended) return;
        thread.suspended = false;
        fireResumeEvent(step ? DebugEvent.STEP_OVER : DebugEvent.CLIENT_REQUEST);
        while (!frames.isEmpty()) {
            Frame top = frames.peek();
            String code = lines[top.line];
            Matcher assign = ASSIGN.matcher(code);
            if (assign.find() && !code.contains("==")) {
                String value = assign.group(2).trim();
                top.variables.put(assign.group(1), LITERAL.matcher(value).matches() ? value : "Неопределено");
            }
            String called = calledMethod(code);
            if (called != null && (!step || depth > frames.size())) {
                frames.push(new Frame(called));
            } else {
                while (!frames.isEmpty() && !frames.peek().advance()) frames.pop();
            }
            if (frames.isEmpty()) break;
            if ((step && frames.size() <= depth) || breakpointAt(frames.peek())) {
                thread.suspended = true;
                suspend(step && !breakpointAt(frames.peek()) ? DebugEvent.STEP_END : DebugEvent.BREAKPOINT);
                return;
            }
        }
        terminate();
    }

    private String calledMethod(String code) {
        for (String name : methods.keySet()) {
            if (Pattern.compile("(?<![\\p{L}\\p{N}_.])" + Pattern.quote(name) + "\\s*\\(", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE)
                    .matcher(code).find() && !METHOD.matcher(code).find()) {
                return name;
            }
        }
        return null;
    }

    private boolean breakpointAt(Frame frame) {
        for (IBreakpoint bp : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(BslLineBreakpoint.MODEL_ID)) {
            IMarker marker = bp.getMarker();
            try {
                if (bp.isEnabled() && module.equals(marker.getResource())
                        && marker.getAttribute(IMarker.LINE_NUMBER, -1) == frame.line + 1) {
                    return true;
                }
            } catch (CoreException ignored) {
                // a breakpoint that can not be read does not stop
            }
        }
        return false;
    }

    private void suspend(int detail) {
        thread.fireSuspendEvent(detail);
        fireSuspendEvent(detail);
    }

    @Override public String getModelIdentifier() { return BslLineBreakpoint.MODEL_ID; }
    @Override public IDebugTarget getDebugTarget() { return this; }
    @Override public ILaunch getLaunch() { return launch; }
    @Override public IProcess getProcess() { return null; }
    @Override public IThread[] getThreads() { return terminated ? new IThread[0] : new IThread[] { thread }; }
    @Override public boolean hasThreads() { return !terminated; }
    @Override public String getName() { return "1С: " + module.getName() + " / " + entry; }
    @Override public boolean supportsBreakpoint(IBreakpoint breakpoint) { return BslLineBreakpoint.MODEL_ID.equals(breakpoint.getModelIdentifier()); }
    @Override public boolean canTerminate() { return !terminated; }
    @Override public boolean isTerminated() { return terminated; }

    @Override
    public synchronized void terminate() {
        if (terminated) return;
        terminated = true;
        thread.suspended = false;
        frames.clear();
        thread.fireTerminateEvent();
        fireTerminateEvent();
    }

    @Override public boolean canResume() { return thread.canResume(); }
    @Override public boolean canSuspend() { return false; }
    @Override public boolean isSuspended() { return thread.isSuspended(); }
    @Override public void resume() { thread.resume(); }
    @Override public void suspend() { }
    @Override public void breakpointAdded(IBreakpoint breakpoint) { }
    @Override public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) { }
    @Override public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) { }
    @Override public boolean canDisconnect() { return false; }
    @Override public void disconnect() { }
    @Override public boolean isDisconnected() { return false; }
    @Override public boolean supportsStorageRetrieval() { return false; }
    @Override public IMemoryBlock getMemoryBlock(long startAddress, long length) { return null; }
}
