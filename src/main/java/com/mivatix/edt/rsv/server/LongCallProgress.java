/*
 * Keeps an MCP HTTP request for a slow tool from looking stalled. If the call is still running
 * after a delay, the response switches to a server-sent event stream, and progress notifications
 * follow on a timer. begin starts a daemon thread that waits on a shared lock and calls
 * sendProgress. The request thread later calls finish with the final JSON. Both sides hold the
 * same lock, so progress events and the final result never interleave on the stream. If no
 * progress was ever sent, finish returns false and the caller answers normally.
 */
package com.mivatix.edt.rsv.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class LongCallProgress {

    /**
     * Property that mark adds to the request object; isMarked checks only that it is present, not
     * its value.
     */
    private static final String LONG_CALL_MARK = "_rsvLongCall"; //$NON-NLS-1$

    /**
     * Delay before the first progress event, and so before the response becomes a stream; calls
     * that end sooner never stream.
     */
    static final long OPEN_AFTER_MS = 20_000L;

    static final long TICK_MS = 20_000L;

    /**
     * Added to the long-call budget to bound the ticker; a 600 s budget, for example, stops
     * ticking after 660 000 ms.
     */
    private static final long STOP_MARGIN_MS = 60_000L;

    private static final Set<String> LONG_WAIT_TOOLS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("vanessa", "sync_database", "yaxunit_tests"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    // Префиксы User-Agent клиентов, которым отправляются уведомления о прогрессе
    private static final String[] SUPPORTED_CLIENTS = { "claude-code/", "Cursor/" }; //$NON-NLS-1$ //$NON-NLS-2$

    private final HttpExchange exchange;
    private final JsonElement progressToken;
    private final long startedAtNanos = System.nanoTime();
    private final Object lock = new Object();

    // Поток открывается только первым прогрессом: до этого обычный content-length-ответ
    private OutputStream stream;
    /**
     * Set only by finish under the lock; ends the ticker loop and suppresses further progress.
     */
    private boolean finished;
    /**
     * Write error caught in sendProgress; it ends ticking and is rethrown by finish.
     */
    private IOException failure;

    private LongCallProgress(HttpExchange exchange, JsonElement progressToken) {
        this.exchange = exchange;
        this.progressToken = progressToken;
    }

    /**
     * Every check must pass: a positive long-call budget, a tool in LONG_WAIT_TOOLS, a progress
     * token that is neither null nor JSON null, an Accept header containing text/event-stream, and
     * a User-Agent starting with one of SUPPORTED_CLIENTS.
     */
    static boolean eligible(String toolName, String accept, String userAgent, JsonElement progressToken) {
        boolean applies = CallBudget.longCallSeconds() > 0 //
                && LONG_WAIT_TOOLS.contains(toolName);
        if (!applies || progressToken == null || progressToken.isJsonNull()) {
            return false;
        }
        if (accept == null || !accept.contains("text/event-stream") || userAgent == null) { //$NON-NLS-1$
            return false;
        }
        for (String supported : SUPPORTED_CLIENTS) {
            if (userAgent.startsWith(supported)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns params._meta.progressToken, or null when params or _meta is missing or is not an
     * object; an explicit JSON null comes back as JsonNull, which eligible rejects.
     */
    static JsonElement tokenOf(JsonObject request) {
        if (!request.has("params") || !request.get("params").isJsonObject()) { //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
        JsonObject params = request.getAsJsonObject("params"); //$NON-NLS-1$
        if (!params.has("_meta") || !params.get("_meta").isJsonObject()) { //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
        return params.getAsJsonObject("_meta").get("progressToken"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    static void mark(JsonObject request) {
        request.addProperty(LONG_CALL_MARK, true);
    }

    static void unmark(JsonObject request) {
        request.remove(LONG_CALL_MARK);
    }

    static boolean isMarked(JsonObject request) {
        return request.has(LONG_CALL_MARK);
    }

    /**
     * The thread is a daemon, so a pending ticker never keeps the JVM alive; without a later
     * finish call it keeps sending progress until the cap.
     */
    static LongCallProgress begin(HttpExchange exchange, JsonElement progressToken) {
        LongCallProgress progress = new LongCallProgress(exchange, progressToken);
        Thread thread = new Thread(progress::tickUntilFinished, "MCP-Long-Call-Progress"); //$NON-NLS-1$
        thread.setDaemon(true);
        thread.start();
        return progress;
    }

    boolean finish(String response) throws IOException {
        synchronized (lock) {
            finished = true;
            lock.notifyAll();
            // After a failed progress write, headers or part of the stream have already gone out,
            // so the exchange is closed and the error rethrown instead of writing the response.
            if (failure != null) {
                exchange.close();
                throw failure;
            }
            // false tells the caller that nothing has been sent yet and it must write the usual
            // response itself.
            if (stream == null) {
                return false;
            }
            // Closing the stream after the final event ends the chunked response.
            try (OutputStream out = stream) {
                writeEvent(out, response);
            }
            return true;
        }
    }

    private void tickUntilFinished() {
        // Bounds ticking even if finish is never called.
        long capMillis = TimeUnit.SECONDS.toMillis(CallBudget.longCallSeconds()) + STOP_MARGIN_MS;
        long waitMillis = OPEN_AFTER_MS;
        synchronized (lock) {
            // Progress is sent while the lock is held, and wait releases it, so finish can run
            // between ticks but never during a write.
            while (!finished && failure == null && elapsedMs() < capMillis) {
                try {
                    // Returns early when finish calls notifyAll; the finished check below then
                    // skips sending.
                    lock.wait(waitMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!finished) {
                    sendProgress();
                    // After the first OPEN_AFTER_MS wait, later events come every TICK_MS, at
                    // about 20 s, 40 s and 60 s of elapsed time.
                    waitMillis = TICK_MS;
                }
            }
        }
    }

    private void sendProgress() {
        try {
            if (stream == null) {
                exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
                exchange.getResponseHeaders().set("Cache-Control", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
                // A response length of 0 makes HttpServer use chunked encoding, so events can go
                // out without a known total size.
                exchange.sendResponseHeaders(200, 0);
                stream = exchange.getResponseBody();
            }
            long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMs());
            JsonObject params = new JsonObject();
            params.add("progressToken", progressToken); //$NON-NLS-1$
            // progress is the elapsed whole seconds, e.g. 40 at the second tick, so it rises with
            // each event; no total is sent.
            params.addProperty("progress", elapsedSeconds); //$NON-NLS-1$
            params.addProperty("message", "Операция выполняется: " + elapsedSeconds + " с"); //$NON-NLS-1$ //$NON-NLS-2$
            JsonObject notification = new JsonObject();
            notification.addProperty("jsonrpc", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
            notification.addProperty("method", "notifications/progress"); //$NON-NLS-1$ //$NON-NLS-2$
            notification.add("params", params); //$NON-NLS-1$
            writeEvent(stream, notification.toString());
        } catch (IOException e) {
            failure = e;
        }
    }

    /**
     * Frames the data as one SSE message event ending in a blank line, and flushes so the client
     * sees it at once.
     */
    private static void writeEvent(OutputStream out, String data) throws IOException {
        out.write(("event: message\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
        out.flush();
    }

    private long elapsedMs() {
        // nanoTime keeps wall-clock changes out of the elapsed time.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos);
    }
}
