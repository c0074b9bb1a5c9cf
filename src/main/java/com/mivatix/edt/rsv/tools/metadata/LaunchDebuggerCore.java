/*
 * launch_debugger: debugging through the Eclipse Debug API on the host's 1C debug model. Sixteen
 * operations: start (a debug launch of a module's method, with a staged debug profile), status,
 * sessions, stepOver, stepInto, stepReturn, resume, suspend, terminate, setBreakpoint,
 * listBreakpoints, removeBreakpoint, stack, variables, evaluate and help. The session is the newest
 * debug target of the model that has not ended.
 */
package com.mivatix.edt.rsv.tools.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivatix.edt.rsv.stubs.debug.BslLineBreakpoint;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;
import com.mivatix.edt.rsv.tools.code.BslModule;
import com.mivatix.edt.rsv.tools.yaxunit.DebugProfileCleanerCore;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

public class LaunchDebuggerCore extends AbstractMcpTool {

    /**
     * The list is passed to operationSchema for the input schema and is also checked by execute,
     * so an operation must be here to reach the switch.
     */
    private static final List<String> OPERATIONS = List.of("start", "status", "sessions", "stepOver", "stepInto", "stepReturn",
        "resume", "suspend", "terminate", "setBreakpoint", "listBreakpoints", "removeBreakpoint", "stack", "variables",
        "evaluate", "help");

    @Override
    public String getName() {
        return "launch_debugger";
    }

    @Override
    public String getDescription() {
        return "Отладка 1С через Eclipse Debug API: operation = start (modulePath/objectName и methodName —"
            + " точка входа), stepOver, stepInto, stepReturn, resume, suspend, terminate, setBreakpoint /"
            + " removeBreakpoint (модуль и line), listBreakpoints, stack, variables (frame — номер кадра),"
            + " evaluate (expression), status, sessions, help.";
    }

    @Override
    public JsonObject getInputSchema() {
        return AbstractMcpToolCore.operationSchema(AbstractMcpToolCore.MODULE_PROPERTIES
            + ",\"methodName\":{\"type\":\"string\"},\"line\":{\"type\":\"integer\"},\"frame\":{\"type\":\"integer\"},"
            + "\"expression\":{\"type\":\"string\"}", OPERATIONS);
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        String operation = AbstractMcpToolCore.arg(params, "operation");
        // An absent operation is refused here too, since null is not in the list.
        if (!OPERATIONS.contains(operation)) return makeError("Неизвестная операция '" + operation + "'. Операции: " + OPERATIONS);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("operation", operation);
        ILaunchManager launches = DebugPlugin.getDefault().getLaunchManager();
        switch (operation) {
            // help returns the description text without touching any session.
            case "help":
                out.addProperty("help", getDescription());
                return out;
            case "sessions":
                JsonArray sessions = new JsonArray();
                // Every target of the 1C model is listed, with ended ones marked "(завершён)". The
                // other session operations work only on the one target that session() picks.
                for (IDebugTarget t : launches.getDebugTargets()) {
                    if (BslLineBreakpoint.MODEL_ID.equals(t.getModelIdentifier())) sessions.add(t.getName() + (t.isTerminated() ? " (завершён)" : ""));
                }
                out.add("sessions", sessions);
                return out;
            case "listBreakpoints":
                JsonArray list = new JsonArray();
                // Breakpoints come from the breakpoint manager rather than from a session, so this
                // works with no debug running.
                for (IBreakpoint bp : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(BslLineBreakpoint.MODEL_ID)) {
                    JsonObject item = new JsonObject();
                    // The first project-relative segment, "src", is dropped so the path matches
                    // the modulePath form the other operations take.
                    item.addProperty("modulePath", bp.getMarker().getResource().getProjectRelativePath().removeFirstSegments(1).toString());
                    item.addProperty("line", bp.getMarker().getAttribute("lineNumber", 0));
                    item.addProperty("enabled", bp.isEnabled());
                    list.add(item);
                }
                out.add("breakpoints", list);
                return out;
            case "start":
            case "setBreakpoint":
            case "removeBreakpoint":
                // These three resolve a module in a project instead of a session, so they run
                // before the session check.
                return moduleOperation(operation, params, out);
            default:
                break;
        }
        IDebugTarget target = session();
        if (target == null) return makeError("Нет сеанса отладки — operation=start.");
        // Only the first thread is used, and a target with no threads leaves thread null.
        IThread thread = target.getThreads().length > 0 ? target.getThreads()[0] : null;
        if ("terminate".equals(operation)) {
            // terminate goes straight to the target and does not need a stop.
            target.terminate();
        } else if ("status".equals(operation) || "suspend".equals(operation)) {
            // status only reports the state, and suspend asks the thread to stop only when it can.
            if ("suspend".equals(operation) && thread != null && thread.canSuspend()) thread.suspend();
        } else if (thread == null || !thread.isSuspended()) {
            // Every operation from here on needs a suspended thread.
            return makeError("Сеанс отладки не приостановлен — шаги, стек и переменные доступны только на остановке.");
        } else if ("stepOver".equals(operation)) {
            thread.stepOver();
        } else if ("stepInto".equals(operation)) {
            thread.stepInto();
        } else if ("stepReturn".equals(operation)) {
            if (!thread.canStepReturn()) return makeError("Выйти из метода нельзя: это метод точки входа.");
            thread.stepReturn();
        } else if ("resume".equals(operation)) {
            thread.resume();
        } else if ("stack".equals(operation)) {
            JsonArray frames = new JsonArray();
            for (IStackFrame f : thread.getStackFrames()) {
                JsonObject item = new JsonObject();
                item.addProperty("method", f.getName());
                item.addProperty("line", f.getLineNumber());
                frames.add(item);
            }
            out.add("stack", frames);
        } else {
            IStackFrame[] frames = thread.getStackFrames();
            // Without frame, the first frame is used. With three frames, frame 2 reads the third
            // and frame 3 is refused.
            int index = params.has("frame") ? params.get("frame").getAsInt() : 0;
            if (index < 0 || index >= frames.length) return makeError("Нет кадра стека " + index + " (кадров: " + frames.length + ").");
            if ("variables".equals(operation)) {
                JsonObject variables = new JsonObject();
                // Values are their display strings, and a repeated variable name keeps the last
                // value because addProperty replaces it.
                for (IVariable v : frames[index].getVariables()) variables.addProperty(v.getName(), v.getValue().getValueString());
                out.add("variables", variables);
            } else {
                String expression = AbstractMcpToolCore.arg(params, "expression");
                if (expression == null) return makeError("Не указан expression.");
                out.addProperty("expression", expression);
                // The expression is trimmed before evaluate matches it.
                out.addProperty("value", evaluate(frames[index], expression.trim()));
            }
        }
        // After a step or resume, the state is read at once, so it shows what the target reports
        // when the call returns.
        state(target, out);
        return out;
    }

    /** A variable of the frame, or a literal, by its value; anything else the model does not compute. */
    private static String evaluate(IStackFrame frame, String expression) throws Exception {
        // A frame variable is tried first, compared ignoring case, so "сумма" finds a variable
        // Сумма.
        for (IVariable v : frame.getVariables()) {
            if (v.getName().equalsIgnoreCase(expression)) return v.getValue().getValueString();
        }
        // Literals come back as written: -12, 3.5, "текст" in double quotes without inner quotes,
        // Истина, Ложь, True, False, Неопределено and Undefined. An expression like 1+2 falls
        // through to the message.
        if (expression.matches("-?\\d+(\\.\\d+)?|\"[^\"]*\"|Истина|Ложь|True|False|Неопределено|Undefined")) return expression;
        return "Не вычислено: модель отладки вычисляет переменные кадра и литералы";
    }

    /**
     * Handles start, setBreakpoint and removeBreakpoint, which all need an existing module file
     * under the project's src folder.
     */
    private JsonObject moduleOperation(String operation, JsonObject params, JsonObject out) throws Exception {
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        AbstractMcpToolCore.canonicalObjectName(params);
        String modulePath = resolveModulePath(params);
        // modulePath is relative to src, so CommonModules/Utils/Module.bsl is read from
        // src/CommonModules/Utils/Module.bsl. With no path, module stays null and the not-found
        // error is returned.
        IFile module = modulePath == null ? null : project.getFile(new Path("src/" + modulePath));
        if (module == null || !module.exists()) return makeError("Модуль " + modulePath + " не найден в проекте " + project.getName() + ".");
        out.addProperty("modulePath", modulePath);
        if ("start".equals(operation)) {
            String method = AbstractMcpToolCore.arg(params, "methodName");
            if (method == null) return makeError("Для start не указан methodName — метод точки входа.");
            String text = readFileContent(module);
            // The method must be found in the module's text, otherwise the error lists the names
            // of all methods the module declares.
            if (BslModule.find(text, method) == null) {
                return makeError("Метод " + method + " не найден в модуле " + modulePath + ". Методы модуля: "
                    + String.join(", ", BslModule.methods(text).stream().map(m -> m.name).toList()));
            }
            // The configuration is a working copy with no container, named "MCP <project>
            // <method>", and it is launched without being saved.
            ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
                .getLaunchConfigurationType(BslLineBreakpoint.LAUNCH_TYPE).newInstance(null, "MCP " + project.getName() + " " + method);
            config.setAttribute(BslLineBreakpoint.ATTR_PROJECT, project.getName());
            config.setAttribute(BslLineBreakpoint.ATTR_MODULE, modulePath);
            config.setAttribute(BslLineBreakpoint.ATTR_METHOD, method);
            // The debug profile is staged under this tool's name and the project before launch is
            // called.
            DebugProfileCleanerCore.stage("launch_debugger", project.getName());
            // The launch's debug target gives the first state report, and a null target is
            // reported as "завершён".
            IDebugTarget target = config.launch(ILaunchManager.DEBUG_MODE, null).getDebugTarget();
            state(target, out);
            return out;
        }
        // An absent line is 0, which setBreakpoint refuses and removeBreakpoint treats as every
        // line.
        int line = params.has("line") ? params.get("line").getAsInt() : 0;
        if ("setBreakpoint".equals(operation)) {
            if (line < 1) return makeError("Не указан line — строка точки останова.");
            // Each call makes a new breakpoint on the given module line.
            new BslLineBreakpoint(module, line);
        } else {
            int removed = 0;
            for (IBreakpoint bp : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(BslLineBreakpoint.MODEL_ID)) {
                // A breakpoint is removed when its marker is on this module and either no line was
                // given or its lineNumber equals line. removed counts these and is 0 when none
                // matched.
                if (module.equals(bp.getMarker().getResource()) && (line < 1 || bp.getMarker().getAttribute("lineNumber", 0) == line)) {
                    bp.delete();
                    removed++;
                }
            }
            out.addProperty("removed", removed);
        }
        // The reported line is the one given, or 0 when absent.
        out.addProperty("line", line);
        return out;
    }

    /** The newest session of the model that has not ended, or null. */
    private static IDebugTarget session() {
        // The last matching target in the launch manager's list wins, so with two live sessions
        // the later one is used. Ended targets and targets of other models are skipped.
        IDebugTarget found = null;
        for (IDebugTarget t : DebugPlugin.getDefault().getLaunchManager().getDebugTargets()) {
            if (!t.isTerminated() && BslLineBreakpoint.MODEL_ID.equals(t.getModelIdentifier())) found = t;
        }
        return found;
    }

    private static void state(IDebugTarget target, JsonObject out) throws Exception {
        // A null or ended target is reported as "завершён" with no method or line.
        if (target == null || target.isTerminated()) {
            out.addProperty("state", "завершён");
            return;
        }
        // Only the first thread is inspected.
        IThread thread = target.getThreads()[0];
        out.addProperty("state", thread.isSuspended() ? "остановлен" : "выполняется");
        IStackFrame top = thread.getTopStackFrame();
        // Method and line are added only when the thread is stopped and has a top frame.
        if (thread.isSuspended() && top != null) {
            out.addProperty("method", top.getName());
            out.addProperty("line", top.getLineNumber());
        }
    }
}
