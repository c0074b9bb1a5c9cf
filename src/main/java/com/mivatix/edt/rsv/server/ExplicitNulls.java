/*
 * Holds two per-thread facts about the current call: which argument keys arrived as explicit JSON
 * null, and whether the client uses strict schema mode. set and clear bracket the call on a single
 * thread. Outside that bracket both queries answer false.
 */
package com.mivatix.edt.rsv.server;

import java.util.Collections;
import java.util.Set;

/**
 * Контекст текущего вызова: какие аргументы пришли явным {@code null} и включён
 * ли строгий режим схемы. Выставляется {@link #set} и снимается {@link #clear}.
 */
public final class ExplicitNulls {

    private static final ThreadLocal<Set<String>> KEYS = new ThreadLocal<>();
    /** Строгий режим схемы у клиента текущего вызова. */
    private static final ThreadLocal<Boolean> STRICT = new ThreadLocal<>();

    private ExplicitNulls() {
    }

    /** Установить контекст текущему потоку; {@code null} вместо набора — пустой набор. */
    static void set(final Set<String> keys, final boolean strict) {
        // The given set is kept by reference. A null is replaced so that wasExplicitNull only has
        // to handle a missing context.
        KEYS.set(keys == null ? Collections.emptySet() : keys);
        STRICT.set(strict);
    }

    static void clear() {
        KEYS.remove();
        STRICT.remove();
    }

    /**
     * {@code key} пришёл явным {@code null}; в строгом режиме всегда {@code false}.
     */
    public static boolean wasExplicitNull(final String key) {
        // Strict mode hides explicit nulls. A key sent as null then reads the same as an argument
        // that was left out.
        if (Boolean.TRUE.equals(STRICT.get())) {
            return false;
        }
        final Set<String> keys = KEYS.get();
        return keys != null && keys.contains(key);
    }

    /** Включён ли строгий режим схемы в текущем вызове. */
    public static boolean strictSchemaClient() {
        return Boolean.TRUE.equals(STRICT.get());
    }

}
