/*
 * Keeps a per-thread time budget for one tool call. begin stores the start time, a deadline and
 * the long-call flag in thread-locals, and clear removes them. Each begin must therefore be
 * followed by clear on the same thread, or a reused thread carries the old deadline into unrelated
 * work. Between the two, remainingMs, expired and the clamp methods cut waits down to the time
 * left. Outside a call they return waits unchanged. The limits are read from a system property,
 * then an environment variable, then a default.
 */
package com.mivatix.edt.rsv.server;

import java.util.concurrent.TimeUnit;

/**
 * Бюджет времени текущего MCP-вызова, привязанный к потоку через
 * {@link ThreadLocal}.
 *
 * <p>Бюджет выставляется {@link #begin} и снимается {@link #clear}. Ожидания
 * внутри вызова клампятся к остатку бюджета через {@link #clampMs} и
 * {@link #clampSeconds}; в long-call вызове {@link #waitSeconds(int)} отдаёт
 * весь остаток бюджета.
 */
public final class CallBudget {

    /** Дедлайн текущего вызова; вне вызова значения нет. */
    private static final ThreadLocal<Long> DEADLINE_NANOS = new ThreadLocal<>();

    /** Старт текущего вызова. */
    private static final ThreadLocal<Long> START_NANOS = new ThreadLocal<>();

    /** Текущий вызов — long-call. */
    private static final ThreadLocal<Boolean> LONG_CALL = new ThreadLocal<>();

    /** Рабочий потолок одного вызова по умолчанию, секунд. */
    public static final int DEFAULT_TOOL_TIMEOUT_SECONDS = 55;

    /** Системное свойство рабочего потолка вызова, секунд. */
    public static final String TOOL_TIMEOUT_PROPERTY = "edt.rsv.toolTimeoutSeconds"; //$NON-NLS-1$

    /** Переменная окружения рабочего потолка вызова, секунд. */
    public static final String TOOL_TIMEOUT_ENV = "RSV_TOOL_TIMEOUT_SECONDS"; //$NON-NLS-1$

    /** Нижняя/верхняя границы настраиваемого потолка. */
    public static final int MIN_TOOL_TIMEOUT_SECONDS = 5;

    public static final int MAX_TOOL_TIMEOUT_SECONDS = 600;

    /**
     * Потолок long-call вызовов по умолчанию, секунд. Настраивается
     * {@link #LONG_CALL_PROPERTY}/{@link #LONG_CALL_ENV}.
     */
    public static final int DEFAULT_LONG_CALL_SECONDS = 240;

    /** Системное свойство потолка long-call, {@code 0} → long-call выключен. */
    public static final String LONG_CALL_PROPERTY = "edt.rsv.longCallSeconds"; //$NON-NLS-1$

    /** Переменная окружения потолка long-call. */
    public static final String LONG_CALL_ENV = "RSV_LONG_CALL_SECONDS"; //$NON-NLS-1$

    /** Резерв бюджета под упаковку ответа, мс. */
    public static final long TOOL_BUDGET_RESERVE_MS = 5_000L;

    private CallBudget() { }

    /**
     * Эффективный рабочий потолок одного вызова: системное свойство
     * {@value #TOOL_TIMEOUT_PROPERTY} важнее переменной окружения
     * {@value #TOOL_TIMEOUT_ENV}, дефолт — {@value #DEFAULT_TOOL_TIMEOUT_SECONDS}.
     * Нечисловое значение и значение вне
     * {@link #MIN_TOOL_TIMEOUT_SECONDS}..{@link #MAX_TOOL_TIMEOUT_SECONDS}
     * дают дефолт.
     */
    public static int toolTimeoutSeconds() {
        // A property that is blank or only whitespace does not override the environment variable;
        // the lookup falls through to it.
        String raw = System.getProperty(TOOL_TIMEOUT_PROPERTY);
        if (raw == null || raw.trim().isEmpty()) {
            raw = System.getenv(TOOL_TIMEOUT_ENV);
        }
        if (raw == null || raw.trim().isEmpty()) {
            return DEFAULT_TOOL_TIMEOUT_SECONDS;
        }
        try {
            final int v = Integer.parseInt(raw.trim());
            // A value out of range falls back to the default instead of being clamped. For
            // example, 3 gives 55 rather than 5, and 900 gives 55 rather than 600.
            return (v < MIN_TOOL_TIMEOUT_SECONDS || v > MAX_TOOL_TIMEOUT_SECONDS)
                    ? DEFAULT_TOOL_TIMEOUT_SECONDS : v;
        } catch (final NumberFormatException e) {
            return DEFAULT_TOOL_TIMEOUT_SECONDS;
        }
    }

    /**
     * Потолок long-call вызовов, секунд; {@code 0} — long-call выключен.
     * Свойство важнее переменной окружения, дефолт {@value #DEFAULT_LONG_CALL_SECONDS}
     * (как в {@link #toolTimeoutSeconds()}).
     */
    public static int longCallSeconds() {
        String raw = System.getProperty(LONG_CALL_PROPERTY);
        if (raw == null || raw.trim().isEmpty()) {
            raw = System.getenv(LONG_CALL_ENV);
        }
        if (raw == null || raw.trim().isEmpty()) {
            return DEFAULT_LONG_CALL_SECONDS;
        }
        try {
            final int v = Integer.parseInt(raw.trim());
            // Zero is checked before the range test because 0 is below the minimum and would
            // otherwise turn into the default 240.
            if (v == 0) {
                return 0; // long-call выключен
            }
            // This shares the bounds of the ordinary timeout, so 1000 or -5 gives 240, while 300
            // is kept.
            return (v < MIN_TOOL_TIMEOUT_SECONDS || v > MAX_TOOL_TIMEOUT_SECONDS)
                    ? DEFAULT_LONG_CALL_SECONDS : v;
        } catch (final NumberFormatException e) {
            return DEFAULT_LONG_CALL_SECONDS;
        }
    }

    /**
     * Бюджет вызова: рабочий потолок минус резерв под упаковку ответа, не меньше 1 с.
     */
    public static long toolBudgetMs() {
        // Multiplying by 1000L keeps the arithmetic in long. Example: the default 55 s gives 55000
        // - 5000 = 50000 ms. The minimum 5 s gives 0, which is raised to 1000 ms.
        final long full = toolTimeoutSeconds() * 1000L;
        return Math.max(1_000L, full - TOOL_BUDGET_RESERVE_MS);
    }

    /** Начать вызов с бюджетом {@code budgetMs} (отрицательный считается нулём). */
    static void begin(final long budgetMs, final boolean longCall) {
        // Any existing budget is overwritten without a check, so a nested begin replaces the outer
        // call's deadline and flag.
        LONG_CALL.set(longCall);
        START_NANOS.set(System.nanoTime());
        // nanoTime is used so that wall-clock changes cannot move the deadline. Math.max(0, ...)
        // makes a negative budget produce a deadline of about now, so expired is true at once.
        DEADLINE_NANOS.set(System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(Math.max(0, budgetMs)));
    }

    /** Снять бюджет текущего потока после вызова. */
    static void clear() {
        DEADLINE_NANOS.remove();
        START_NANOS.remove();
        LONG_CALL.remove();
    }

    /**
     * Остаток бюджета: вне вызова — {@link Long#MAX_VALUE}; внутри вызова —
     * остаток в миллисекундах (может быть отрицательным).
     */
    public static long remainingMs() {
        final Long deadline = DEADLINE_NANOS.get();
        if (deadline == null) {
            return Long.MAX_VALUE;
        }
        // The conversion truncates toward zero. For example, 1.9 ms left reports 1, and 0.5 ms
        // past the deadline reports 0, which expired already treats as exhausted.
        return TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
    }

    /** Сколько миллисекунд прошло от начала текущего вызова, или {@code -1} вне вызова. */
    public static long elapsedMs() {
        final Long start = START_NANOS.get();
        if (start == null) {
            return -1L;
        }
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    }

    /** Есть ли у текущего потока бюджет вызова. */
    public static boolean isSet() {
        return DEADLINE_NANOS.get() != null;
    }

    /** Поток прерван или бюджет вызова исчерпан. */
    public static boolean expired() {
        // Interruption is checked first, so a cancelled thread stops even with budget left.
        // isInterrupted leaves the interrupt flag set for later checks.
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }
        return remainingMs() <= 0;
    }

    /** Клампит таймаут ожидания к остатку бюджета, не меньше 1 мс; вне вызова — как есть. */
    public static long clampMs(final long ms) {
        final long remaining = remainingMs();
        // Long.MAX_VALUE is the value remainingMs returns outside a call, so requested waits pass
        // through untouched.
        if (remaining == Long.MAX_VALUE) {
            return ms;
        }
        // Example: 30000 ms requested with 12000 ms left gives 12000. With -200 ms left it gives
        // 1, so callers never get a zero or negative timeout.
        return Math.max(1, Math.min(ms, remaining));
    }

    /**
     * Секунды ожидания: в long-call вызове — весь остаток бюджета (не меньше 1 с),
     * иначе — {@link #clampSeconds(int)}.
     */
    public static int waitSeconds(final int defaultSeconds) {
        if (Boolean.TRUE.equals(LONG_CALL.get())) {
            // A long call ignores defaultSeconds completely. For example, 170500 ms left gives
            // 170, and 800 ms left gives 1. Outside a call the flag is null, so the code goes to
            // clampSeconds.
            return (int) Math.max(1, remainingMs() / 1000);
        }
        return clampSeconds(defaultSeconds);
    }

    /** Клип секунд ожидания к остатку бюджета, минимум 1 с; вне вызова — как есть. */
    public static int clampSeconds(final int seconds) {
        final long remaining = remainingMs();
        if (remaining == Long.MAX_VALUE) {
            return seconds;
        }
        // Integer division rounds down. For example, 30 s requested with 12900 ms left gives 12,
        // and less than a second left gives 1. The cast cannot overflow because the result never
        // exceeds seconds.
        return (int) Math.max(1, Math.min(seconds, remaining / 1000));
    }
}
