/*
 * The MCP endpoint: POST /mcp with a JSON-RPC 2.0 body. It answers initialize, ping, tools/list and
 * tools/call; notifications get an empty 202. A tools/call is routed to the neighbouring EDT that
 * holds the named workspace or project unless it was routed here already; otherwise it passes the
 * parameter contract and the project gate, then runs on a worker thread inside the call budget.
 * A repeat of an unfinished project-changing call returns its pending state instead of running
 * again. The result goes back as one text item holding the JSON, after the aliases, the
 * no-manual-edit reminder and the announcements of finished background calls are added and the
 * sanitizer has swept it. Long calls of eligible clients are answered as an SSE stream with
 * progress. All state shared by calls is static, because a second server may run a second handler.
 */
package com.mivatix.edt.rsv.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.Activator;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.IMcpTool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Обработчик JSON-RPC 2.0 на POST /mcp.
 */
public class McpHandler implements HttpHandler {

    /**
     * Plain Gson without pretty printing, used for the text item in toContent and to serialise a
     * marked request again in route.
     */
    private static final Gson GSON = new Gson();
    /** Tool calls run here, so the reply can leave at the timeout while the work goes on. */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        // The pool is cached, so each concurrent call gets its own thread and idle threads are
        // reused; daemon threads keep a tool stuck past its timeout from holding the JVM open.
        Thread t = new Thread(r, "MCP-Tool-Call"); //$NON-NLS-1$
        t.setDaemon(true);
        return t;
    });
    /**
     * Reported only when the client's initialize gives no protocolVersion; otherwise the client's
     * value is echoed back.
     */
    private static final String DEFAULT_PROTOCOL_VERSION = "2025-03-26"; //$NON-NLS-1$

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // Any other HTTP method gets 405 with a JSON-RPC error whose id is null, since no
            // request was read.
            if (!"POST".equals(ex.getRequestMethod())) { //$NON-NLS-1$
                send(ex, 405, error(JsonNull.INSTANCE, -32600, "Use POST /mcp for JSON-RPC.")); //$NON-NLS-1$
                return;
            }
            // The raw bytes are kept because route forwards them unchanged to a neighbouring EDT
            // unless the call must be marked as long.
            byte[] body = ex.getRequestBody().readAllBytes();
            JsonObject request;
            try {
                // Malformed JSON throws a RuntimeException and gets -32700; valid JSON that is not
                // an object, such as a batch array, gets -32600.
                JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) {
                    send(ex, 400, error(JsonNull.INSTANCE, -32600, "Invalid Request")); //$NON-NLS-1$
                    return;
                }
                request = parsed.getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, error(JsonNull.INSTANCE, -32700, "Parse error")); //$NON-NLS-1$
                return;
            }
            JsonElement id = request.get("id"); //$NON-NLS-1$
            // Only a missing id marks a notification; an explicit "id": null yields JsonNull, not
            // null, so that request is answered.
            if (id == null) {
                // Notifications (notifications/initialized and others) get no body.
                ex.sendResponseHeaders(202, -1);
                ex.close();
                return;
            }
            // A missing or non-string method becomes null and ends as "Method not found: null";
            // missing params become an empty object.
            String method = string(request, "method"); //$NON-NLS-1$
            JsonObject params = object(request, "params"); //$NON-NLS-1$
            if ("tools/call".equals(method)) { //$NON-NLS-1$
                // tools/call writes its own reply, possibly as a progress stream, so it returns
                // here instead of reaching the common send.
                callTool(ex, request, id, params, body);
                return;
            }
            JsonObject result;
            if ("initialize".equals(method)) { //$NON-NLS-1$
                result = initialize(params);
            } else if ("ping".equals(method)) { //$NON-NLS-1$
                result = new JsonObject();
            } else if ("tools/list".equals(method)) { //$NON-NLS-1$
                result = listTools();
            } else {
                // Unknown methods are answered with HTTP 200 and a -32601 JSON-RPC error, not an
                // HTTP error.
                send(ex, 200, error(id, -32601, "Method not found: " + method)); //$NON-NLS-1$
                return;
            }
            send(ex, 200, response(id, result));
        } catch (Throwable t) {
            log(IStatus.ERROR, "MCP:RSV: /mcp request failed", t); //$NON-NLS-1$
            send(ex, 500, error(JsonNull.INSTANCE, -32603, ResponseSanitizer.stripServiceNames(
                String.valueOf(t.getMessage()), Boolean.getBoolean(AdminHandler.ADMIN_ENABLED_PROPERTY))));
        }
    }

    private static JsonObject initialize(JsonObject params) {
        JsonObject result = new JsonObject();
        String version = string(params, "protocolVersion"); //$NON-NLS-1$
        // The client's protocolVersion is echoed without any check against supported versions.
        result.addProperty("protocolVersion", version != null ? version : DEFAULT_PROTOCOL_VERSION); //$NON-NLS-1$
        JsonObject capabilities = new JsonObject();
        // An empty tools object is enough to advertise that the server offers tools.
        capabilities.add("tools", new JsonObject()); //$NON-NLS-1$
        result.add("capabilities", capabilities); //$NON-NLS-1$
        JsonObject info = new JsonObject();
        info.addProperty("name", "MCP:RSV Server"); //$NON-NLS-1$ //$NON-NLS-2$
        info.addProperty("version", Activator.getPluginVersion()); //$NON-NLS-1$
        result.add("serverInfo", info); //$NON-NLS-1$
        return result;
    }

    private static JsonObject listTools() {
        // Sorted on a copy, so the registry's own collection is left untouched and tools/list is
        // always in name order.
        List<IMcpTool> tools = new ArrayList<>(McpToolRegistry.getInstance().getAllTools());
        tools.sort(Comparator.comparing(IMcpTool::getName));
        JsonArray list = new JsonArray();
        for (IMcpTool tool : tools) {
            JsonObject item = new JsonObject();
            item.addProperty("name", tool.getName()); //$NON-NLS-1$
            item.addProperty("description", tool.getDescription()); //$NON-NLS-1$
            item.add("inputSchema", tool.getInputSchema()); //$NON-NLS-1$
            list.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("tools", list); //$NON-NLS-1$
        return result;
    }

    private static void callTool(HttpExchange ex, JsonObject request, JsonElement id, JsonObject params,
            byte[] body) throws IOException {
        String toolName = string(params, "name"); //$NON-NLS-1$
        JsonObject args = object(params, "arguments"); //$NON-NLS-1$
        if (toolName == null) {
            // A missing tool name is answered as a failed tool result (isError true) inside a
            // normal JSON-RPC result, not as a JSON-RPC error.
            send(ex, 200, response(id, toContent(failure("Не указано имя инструмента: у tools/call обязателен параметр name. " //$NON-NLS-1$
                + "Список доступных инструментов — tools/list."))).toString()); //$NON-NLS-1$
            return;
        }
        String accept = ex.getRequestHeaders().getFirst("Accept"); //$NON-NLS-1$
        String userAgent = ex.getRequestHeaders().getFirst("User-Agent"); //$NON-NLS-1$
        // Eligibility depends on the tool name, the Accept and User-Agent headers and the
        // request's progress token; when it holds, begin is given the exchange, otherwise progress
        // stays null and the reply is plain JSON.
        LongCallProgress progress = LongCallProgress.eligible(toolName, accept, userAgent,
            LongCallProgress.tokenOf(request)) ? LongCallProgress.begin(ex, LongCallProgress.tokenOf(request)) : null;
        String reply;
        try {
            JsonObject relayed = null;
            // A request carrying the routed header already came from another EDT, so it is never
            // forwarded again; this keeps two instances from passing a call back and forth.
            if (!ex.getRequestHeaders().containsKey(RemoteRouter.ROUTED_HEADER)) {
                relayed = route(request, args, body, progress != null);
            }
            if (relayed != null) {
                // A relayed reply is passed on as the neighbour built it, with no local
                // post-processing.
                reply = relayed.toString();
            } else {
                // A call is long either because this instance streams progress or because the
                // forwarding instance marked the request; the mark is removed before the local
                // run.
                boolean longCall = progress != null || LongCallProgress.isMarked(request);
                LongCallProgress.unmark(request);
                reply = response(id, toContent(runLocally(toolName, args, longCall))).toString();
            }
        } catch (Throwable t) {
            log(IStatus.ERROR, "MCP:RSV: tools/call " + toolName + " failed", t); //$NON-NLS-1$ //$NON-NLS-2$
            // Any throw from routing or the local run becomes PluginIntegrity's failure payload,
            // swept like a normal result.
            reply = response(id, toContent(ResponseSanitizer.sweep(PluginIntegrity.failurePayload(toolName, t)))).toString();
        }
        if (progress != null) {
            try {
                // finish returns true when the reply went out on the stream; false falls through
                // to a plain send. If the stream broke, nothing more is sent.
                if (progress.finish(reply)) return;
            } catch (IOException e) {
                log(IStatus.WARNING, "MCP:RSV: progress stream of " + toolName + " broke", e); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }
        }
        send(ex, 200, reply);
    }

    /**
     * Forwards the call to the one neighbouring EDT that holds the requested workspace, or the
     * named project when it is not open here; null to run it here.
     */
    private static JsonObject route(JsonObject request, JsonObject args, byte[] body, boolean longCall)
            throws IOException {
        // Example: edtWorkspace given and equal to this EDT's workspace runs here; given and
        // different looks up neighbours with that workspace; absent, a projectName not open here
        // looks up neighbours holding that project; anything else runs here.
        String workspace = string(args, "edtWorkspace"); //$NON-NLS-1$
        String project = string(args, "projectName"); //$NON-NLS-1$
        // This instance's own port is excluded from the neighbour search.
        int own = RemoteRouter.selfPort();
        List<RemoteRouter.RemoteInstance> targets;
        if (workspace != null && !workspace.isEmpty()) {
            if (RemoteRouter.workspaceMatches(workspace, ownWorkspace())) return null;
            targets = RemoteRouter.findInstancesByWorkspace(workspace, own);
        } else if (project != null && !project.isEmpty() && ProjectStateChecker.getV8Project(project) == null) {
            targets = RemoteRouter.findInstancesForProject(project, own);
            // Several holders of the project give a ready-made refusal, which callTool passes on
            // as if it were relayed.
            if (targets.size() > 1) {
                JsonObject refused = new JsonObject();
                refused.addProperty("success", false); //$NON-NLS-1$
                refused.addProperty("error", "Проект \"" + project + "\" открыт сразу в нескольких EDT. " //$NON-NLS-1$ //$NON-NLS-2$
                    + "Укажите edtWorkspace — папку workspace нужной EDT."); //$NON-NLS-1$
                return response(request.get("id"), toContent(refused)); //$NON-NLS-1$
            }
        } else {
            return null;
        }
        // No target, or several targets for a workspace, runs the call here, where the missing
        // tool or project is reported.
        if (targets.size() != 1) return null;
        if (longCall) {
            // Only a long call is marked and serialised again, so the neighbour knows to use the
            // long budget; otherwise the original bytes go out unchanged.
            LongCallProgress.mark(request);
            body = GSON.toJson(request).getBytes(StandardCharsets.UTF_8);
        }
        return RemoteRouter.forward(targets.get(0).port, body, longCall);
    }

    private static String ownWorkspace() {
        try {
            // A root without a local location, or any runtime failure, gives null, and
            // workspaceMatches is then asked with null.
            IPath location = ResourcesPlugin.getWorkspace().getRoot().getLocation();
            return location == null ? null : location.toOSString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The tool's result as the call returns it, post-processed. */
    private static JsonObject runLocally(String toolName, JsonObject args, boolean longCall) {
        // Null covers both an unknown tool and one the access profile leaves out, hence the one
        // message for both.
        IMcpTool tool = McpToolRegistry.getInstance().getTool(toolName);
        if (tool == null) {
            JsonObject r = failure("Инструмент \"" + toolName + "\" не найден или отключён в профиле доступа " //$NON-NLS-1$
                + "(Параметры → MCP:RSV). Список доступных инструментов — tools/list."); //$NON-NLS-1$
            RemoteRouter.appendOthersHint(r, string(args, "edtWorkspace")); //$NON-NLS-1$
            return ResponseSanitizer.sweep(r);
        }
        // Explicit nulls are collected first and removed after the loop, because removing entries
        // while iterating entrySet would throw ConcurrentModificationException. The tool then sees
        // those arguments as absent, while their names reach the worker through ExplicitNulls.
        Set<String> explicitNulls = new HashSet<>();
        for (Map.Entry<String, JsonElement> e : args.entrySet()) {
            if (e.getValue().isJsonNull()) explicitNulls.add(e.getKey());
        }
        explicitNulls.forEach(args::remove);

        // The verdict may be null; a refusing verdict replaces the run, and any other verdict is
        // attached to the result by annotate.
        ToolParamContract.Verdict verdict = ToolParamContract.check(toolName, tool.getInputSchema(), args);
        // The key is taken after the nulls are removed, so {"a": null} and {} from the same tool
        // share one key.
        String key = PendingWork.keyOf(toolName, args);
        JsonObject r;
        if (verdict != null && verdict.refuse) {
            r = ToolParamContract.refusal(toolName, verdict, args);
        } else {
            String project = string(args, "projectName"); //$NON-NLS-1$
            // fullCheck returns a failure object when the project cannot be used, and null to let
            // the call run.
            r = project != null && !project.isEmpty() ? ProjectStateChecker.fullCheck(project) : null;
            if (r != null) {
                RemoteRouter.appendOthersHint(r, string(args, "edtWorkspace")); //$NON-NLS-1$
            } else {
                r = execute(tool, key, args, explicitNulls, longCall);
                ToolParamContract.annotate(r, verdict);
            }
        }
        // The reminder may be added even to a refusal or a project-check failure, as long as the
        // tool changes the project and needsNoManualEditReminder accepts the result.
        if (tool.changesProject() && AbstractMcpTool.needsNoManualEditReminder(r)) {
            r.addProperty("reminder", AbstractMcpTool.AGENT_STOP_NO_MANUAL_EDIT); //$NON-NLS-1$
        }
        JsonArray finished = PendingWork.takeAnnouncements(key);
        if (finished.size() > 0) {
            r.add("finishedInBackground", finished); //$NON-NLS-1$
        }
        // Sweeping comes last, so the reminder and the announcements pass through the sanitizer
        // too.
        return ResponseSanitizer.sweep(r);
    }

    private static JsonObject execute(IMcpTool tool, String key, JsonObject args, Set<String> explicitNulls,
            boolean longCall) {
        String toolName = tool.getName();
        PendingWork pending = PendingWork.find(key);
        // For a repeat of a registered call: while it runs, its description is returned; once
        // finished, its stored result is returned and the entry dropped, so a further repeat runs
        // the tool anew.
        if (pending != null && tool.repeatReturnsPendingOutcome()) {
            if (!pending.finished()) return pending.describe();
            PendingWork.forget(pending);
            return pending.result();
        }
        // Every other tool's hook runs on the request thread before this call starts; a failing
        // hook is ignored.
        for (IMcpTool other : McpToolRegistry.getInstance().getAllTools()) {
            if (other == tool) continue;
            try {
                other.beforeOtherToolCall(toolName, args);
            } catch (Throwable ignored) {
                // another tool's housekeeping must not stop this call
            }
        }
        int waitSeconds = longCall ? CallBudget.longCallSeconds() : CallBudget.toolTimeoutSeconds();
        // The long budget is the wait less five seconds, at least one second: 600 s gives 595 000
        // ms, and 4 s gives max(1 000, −1 000) = 1 000 ms, leaving the tool time to stop before
        // the reply is sent.
        long budgetMs = longCall ? Math.max(1_000L, waitSeconds * 1000L - 5_000L) : CallBudget.toolBudgetMs();
        CompletableFuture<JsonObject> outcome = new CompletableFuture<>();
        // Stays -1 until a worker picks the task up, so a call still queued at the timeout is
        // never seen as blocked by a dialog.
        AtomicLong workerId = new AtomicLong(-1);
        Future<?> task = WORKERS.submit(() -> {
            workerId.set(Thread.currentThread().getId());
            // The budget and the explicit nulls are set on the worker thread and cleared in
            // finally, because pooled threads are reused by later calls.
            CallBudget.begin(budgetMs, longCall);
            ExplicitNulls.set(explicitNulls, false);
            try {
                outcome.complete(tool.execute(args));
            } catch (Throwable t) {
                outcome.completeExceptionally(t);
            } finally {
                ExplicitNulls.clear();
                CallBudget.clear();
            }
        });
        // Only project-changing tools are registered, so only they can be found again by a repeat
        // or listed in pendingCalls.
        PendingWork registered = tool.changesProject()
            ? PendingWork.register(key, toolName, args, System.currentTimeMillis(), outcome) : null;
        try {
            // The request thread waits here; the worker keeps running regardless of how the wait
            // ends.
            JsonObject r = outcome.get(waitSeconds, TimeUnit.SECONDS);
            PendingWork.forget(registered);
            return r != null ? r : failure("Инструмент \"" + toolName + "\" не вернул результат."); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (ExecutionException e) {
            PendingWork.forget(registered);
            // The tool's own exception is unwrapped from the ExecutionException before the failure
            // payload is built.
            return PluginIntegrity.failurePayload(toolName, e.getCause() != null ? e.getCause() : e);
        } catch (InterruptedException | TimeoutException e) {
            // The worker counts as blocked when ModalDialogProbe lists its thread id among those
            // waiting on the interface.
            boolean blocked = ModalDialogProbe.threadsAwaitingInterface().contains(workerId.get());
            // Read-only calls are cancelled with an interrupt; project-changing ones keep running
            // and stay registered, so a repeat returns their state.
            if (!tool.changesProject()) task.cancel(true);
            String text = "Инструмент \"" + toolName + "\" не уложился в " + waitSeconds + " с." //$NON-NLS-1$ //$NON-NLS-2$
                + (tool.changesProject() ? " Работа продолжается в фоне." : ""); //$NON-NLS-1$
            String advice = tool.timeoutAdvice();
            JsonObject r = failure(advice != null ? text + " " + advice : text); //$NON-NLS-1$
            r.addProperty("timeout", true); //$NON-NLS-1$
            // Dialogs are attached only when the worker was blocked and the tool does not report
            // them in its own result.
            if (blocked && !tool.reportsBlockingDialogsItself()) {
                JsonArray dialogs = ModalDialogProbe.blockingDialogs();
                if (dialogs != null) r.add("blockingDialogs", dialogs); //$NON-NLS-1$
            }
            return r;
        }
    }

    /** The calls PendingWork holds, running and finished, for the administrative state. */
    public static JsonArray pendingCalls() {
        return PendingWork.describeAll();
    }

    /** Stops what the loaded tools hold; the registry is not built for it. */
    static void serverStopped() {
        // existingInstance is used so that stopping never builds the registry; each tool's
        // onServerStop failure is logged without stopping the rest.
        McpToolRegistry registry = McpToolRegistry.existingInstance();
        if (registry == null) return;
        for (IMcpTool tool : registry.getAllTools()) {
            try {
                tool.onServerStop();
            } catch (Throwable t) {
                log(IStatus.WARNING, "MCP:RSV: onServerStop of " + tool.getName() + " failed", t); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /** MCP content of a tool result: one text item with the JSON; isError when the tool failed. */
    private static JsonObject toContent(JsonObject r) {
        JsonObject item = new JsonObject();
        item.addProperty("type", "text"); //$NON-NLS-1$ //$NON-NLS-2$
        item.addProperty("text", GSON.toJson(r)); //$NON-NLS-1$
        JsonArray content = new JsonArray();
        content.add(item);
        JsonObject result = new JsonObject();
        result.add("content", content); //$NON-NLS-1$
        // A primitive success decides isError; without one, the presence of error does:
        // {"success":true,"error":"x"} gives false, {"error":"x"} gives true.
        boolean failed = r.has("success") && r.get("success").isJsonPrimitive() //$NON-NLS-1$ //$NON-NLS-2$
            ? !r.get("success").getAsBoolean() : r.has("error"); //$NON-NLS-1$ //$NON-NLS-2$
        result.addProperty("isError", failed); //$NON-NLS-1$
        return result;
    }

    private static JsonObject failure(String text) {
        JsonObject r = new JsonObject();
        r.addProperty("success", false); //$NON-NLS-1$
        r.addProperty("error", text); //$NON-NLS-1$
        return r;
    }

    private static JsonObject response(JsonElement id, JsonObject result) {
        JsonObject out = new JsonObject();
        out.addProperty("jsonrpc", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
        // The id is echoed exactly as the client sent it, number or string.
        out.add("id", id); //$NON-NLS-1$
        out.add("result", result); //$NON-NLS-1$
        return out;
    }

    private static String error(JsonElement id, int code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code); //$NON-NLS-1$
        err.addProperty("message", message); //$NON-NLS-1$
        JsonObject out = new JsonObject();
        out.addProperty("jsonrpc", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
        out.add("id", id); //$NON-NLS-1$
        out.add("error", err); //$NON-NLS-1$
        // Returns text, not an object; send accepts either, since it only calls toString.
        return out.toString();
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        // The length is counted in UTF-8 bytes, not characters, because the Cyrillic messages take
        // two bytes per letter.
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Non-primitive values give null, and primitives are returned as text, so a number 5
        // becomes "5".
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonObject object(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Never returns null; a present object is the request's own, so the null removals in
        // runLocally also change the parsed request.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static void log(int severity, String message, Throwable t) {
        ILog log = Platform.getLog(McpHandler.class);
        log.log(new Status(severity, Activator.PLUGIN_ID, message, t));
    }
}
