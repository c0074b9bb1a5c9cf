/*
 * Keeps a process-wide registry of long-running tool calls keyed by a fingerprint of the tool name
 * plus its arguments, so a repeated identical request can find the call already in flight or its
 * finished result. register stores a call with its future. find and takeAnnouncements read calls
 * back, and every static entry point except forget first runs purge. Each entry records its finish
 * time through a completion callback. describe turns an entry into a JSON status, and
 * takeAnnouncements reports each finished call only once by flipping its announced flag.
 */
package com.mivatix.edt.rsv.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Учёт затяжных вызовов инструментов по отпечатку «инструмент + аргументы».
 *
 * <p>Итоги завершённых вызовов помнятся тридцать минут. Наружу состояние
 * вызова отдаётся через {@link #describe}.
 */
final class PendingWork {

    /** Сколько помнить итоги завершённых вызовов. */
    private static final long KEEP_FINISHED_MS = 30L * 60 * 1000;

    /**
     * The map is concurrent because calls are registered, completed and read from different
     * threads. It holds one entry per key.
     */
    private static final Map<String, PendingWork> BY_KEY = new ConcurrentHashMap<>();

    final String key;
    final String toolName;
    /** Короткая сводка вызова: инструмент и ключевые аргументы. */
    final String summary;
    final long startedAt;
    final CompletableFuture<JsonObject> outcome;

    /**
     * finishedAt is written by whichever thread completes the future, and announced by any reader.
     * A finishedAt of 0 means the completion callback has not run yet.
     */
    volatile long finishedAt;
    volatile boolean announced;

    private PendingWork(String key, String toolName, String summary, long startedAt,
                        CompletableFuture<JsonObject> outcome) {
        this.key = key;
        this.toolName = toolName;
        this.summary = summary;
        this.startedAt = startedAt;
        this.outcome = outcome;
        // If the future is already done, whenComplete runs this callback at once, inside the
        // constructor. Otherwise it runs in the completing thread.
        outcome.whenComplete((r, e) -> this.finishedAt = System.currentTimeMillis());
    }

    /**
     * Отпечаток вызова: имя инструмента и аргументы с упорядоченными ключами.
     */
    static String keyOf(String toolName, JsonObject args) {
        // Example: tool "build" with {"b":1,"a":["x","y"]} gives "build\n{a=[x,y,];b=1;}", the
        // same string as when the fields arrive in the opposite order.
        return toolName + "\n" + canonical(args);
    }

    static PendingWork register(String key, String toolName, JsonObject args,
                                long startedAt, CompletableFuture<JsonObject> outcome) {
        purge();
        PendingWork one = new PendingWork(key, toolName, summarize(toolName, args), startedAt, outcome);
        // A second register under the same key replaces the earlier entry, and find then returns
        // only the newer call.
        BY_KEY.put(key, one);
        return one;
    }

    static PendingWork find(String key) {
        purge();
        return BY_KEY.get(key);
    }

    /**
     * Снять вызов с учёта, если под его ключом записан всё ещё он.
     */
    static void forget(PendingWork one) {
        if (one != null) {
            // The two-argument remove deletes the entry only if it is still this object. An older
            // call finishing late therefore cannot drop a newer call registered under the same
            // key.
            BY_KEY.remove(one.key, one);
        }
    }

    boolean finished() {
        return outcome.isDone();
    }

    /**
     * Удался ли вызов: завершён без исключения, итог есть и не содержит
     * {@code success:false}.
     */
    boolean succeeded() {
        if (!outcome.isDone() || outcome.isCompletedExceptionally()) {
            return false;
        }
        JsonObject result = outcome.getNow(null);
        if (result == null) {
            return false;
        }
        if (result.has("success") && result.get("success").isJsonPrimitive()) {
            // An explicit primitive success field decides the outcome. A result without that field
            // counts as a success.
            return result.get("success").getAsBoolean();
        }
        return true;
    }

    JsonObject result() {
        try {
            return outcome.getNow(null);
        } catch (RuntimeException e) {
            // For an exceptional completion getNow throws CompletionException wrapping the real
            // cause. That cause, or the exception itself when there is none, is turned into a JSON
            // failure result.
            return PluginIntegrity.failurePayload(toolName, e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * Состояние вызова для ответа.
     */
    JsonObject describe() {
        JsonObject out = new JsonObject();
        out.addProperty("call", summary);
        out.addProperty("startedAt", time(startedAt));

        if (!finished()) {
            out.addProperty("state", "ещё выполняется");
            // Whole seconds by integer division: a call started 75.9 s ago reports 75.
            out.addProperty("runningSeconds", (System.currentTimeMillis() - startedAt) / 1000);
            return out;
        }

        out.addProperty("finishedAt", time(finishedAt));
        JsonObject result = result();
        boolean ok = succeeded();
        out.addProperty("state", ok ? "выполнен" : "не выполнен");
        out.addProperty("success", ok);
        if (!ok && result != null && result.has("error") && result.get("error").isJsonPrimitive()) {
            String error = result.get("error").getAsString();
            // The error text is capped at 400 characters plus an ellipsis, so a long stack-like
            // message does not swell the reply.
            out.addProperty("error", error.length() > 400 ? error.substring(0, 400) + "…" : error);
        }
        return out;
    }

    /** Описания всех учтённых вызовов, идущих и завершённых. */
    static JsonArray describeAll() {
        purge();
        JsonArray out = new JsonArray();
        for (PendingWork one : BY_KEY.values()) {
            out.add(one.describe());
        }
        return out;
    }

    /**
     * Описания завершённых и ещё не объявленных вызовов, кроме вызова с ключом
     * {@code withoutKey}. Каждый вызов объявляется один раз.
     */
    static synchronized JsonArray takeAnnouncements(String withoutKey) {
        JsonArray out = new JsonArray();
        purge();
        for (PendingWork one : BY_KEY.values()) {
            // The call under withoutKey is skipped with announced left false, so it can still be
            // announced by a later request.
            if (!one.announced && one.finished() && !one.key.equals(withoutKey)) {
                one.announced = true;
                out.add(one.describe());
            }
        }
        return out;
    }

    /**
     * Выбросить итоги старше {@link #KEEP_FINISHED_MS}.
     */
    private static void purge() {
        long now = System.currentTimeMillis();
        Iterator<PendingWork> it = BY_KEY.values().iterator();
        while (it.hasNext()) {
            PendingWork one = it.next();
            // The finishedAt > 0 check keeps an entry whose future is done but whose callback has
            // not yet stamped the time. Such an entry is not measured against time zero and purged
            // at once.
            if (one.finished() && one.finishedAt > 0 && now - one.finishedAt > KEEP_FINISHED_MS) {
                it.remove();
            }
        }
    }

    /** Имя и ключевые аргументы — то, по чему человек узнаёт вызов. */
    private static String summarize(String toolName, JsonObject args) {
        List<String> parts = new ArrayList<>();
        parts.add(toolName);
        // Example: tool "run" with operation "check" and projectName "Demo" gives "run check
        // (проект Demo)". Missing or empty fields are left out.
        for (String field : new String[]{"operation", "mode", "objectName", "modulePath", "methodName"}) {
            String value = text(args, field);
            if (value != null) {
                parts.add(value);
            }
        }
        String project = text(args, "projectName");
        String summary = String.join(" ", parts);
        return project != null ? summary + " (проект " + project + ")" : summary;
    }

    private static String text(JsonObject args, String field) {
        if (args == null || !args.has(field) || !args.get(field).isJsonPrimitive()) {
            return null;
        }
        String value = args.get(field).getAsString();
        // An empty string is treated as absent, so it adds nothing to the summary.
        return value.isEmpty() ? null : value;
    }

    private static String time(long millis) {
        // A new SimpleDateFormat is made on each call because instances are not thread-safe. The
        // time is shown in the JVM default time zone.
        return new SimpleDateFormat("HH:mm:ss").format(new Date(millis));
    }

    /** Отпечаток с отсортированными ключами: порядок полей для сравнения не важен. */
    private static String canonical(JsonElement element) {
        // Primitives are written through getAsString, so the number 1 and the string "1" give the
        // same fingerprint. JSON null and a missing element both become "null".
        if (element == null || element.isJsonNull()) {
            return "null";
        }
        if (element.isJsonObject()) {
            Map<String, String> sorted = new TreeMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                sorted.put(entry.getKey(), canonical(entry.getValue()));
            }
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
            }
            return sb.append('}').toString();
        }
        if (element.isJsonArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (JsonElement item : element.getAsJsonArray()) {
                sb.append(canonical(item)).append(',');
            }
            return sb.append(']').toString();
        }
        return element.getAsJsonPrimitive().getAsString();
    }
}
