/*
 * Routes infobase-synchronization questions raised during a test run to a core handler that is
 * loaded by reflection, using per-thread scope state. beginScope sets the mode,
 * setDesiredAnswerCode sets the preferred answer, recordQuestion appends to the thread's capture
 * list, and endScope clears the scope. handleQuestion reads the calling thread's mode. When that
 * thread has none, it falls back to the single published shared scope, installs that scope's state
 * for the moment, and calls itself again. shareWithEnvironmentThreads publishes the current
 * thread's state so questions on other threads land in the same capture list, and relieveLockOnce
 * runs a scope's lock-relief supplier at most once.
 */
package com.mivatix.edt.rsv.tools.yaxunit;

import com._1c.g5.v8.dt.platform.services.core.infobases.sync.IInfobaseSynchonizationQuestionHandler;
import com.mivatix.edt.rsv.protection.ProtectionBootstrap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Router for modal-question interception during YAXUnit runs. The core is loaded
 * through {@link ProtectionBootstrap} when it is ready, otherwise directly.
 */
public final class SessionQuestionInterceptor implements IInfobaseSynchonizationQuestionHandler {

    /**
     * Mode of the calling thread's scope. A null value means there is no scope, which
     * handleQuestion treats like OFF unless exactly one shared scope is live.
     */
    private static final ThreadLocal<Mode> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<String> DESIRED_ANSWER = new ThreadLocal<>();
    /**
     * Once the scope is shared, this is replaced by a synchronized list, so the owner thread and
     * the adopting threads append to the same list.
     */
    private static final ThreadLocal<List<CapturedQuestion>> CAPTURED = new ThreadLocal<>();

    private static final String CORE_FQN =
            "com.mivatix.edt.rsv.tools.yaxunit.SessionQuestionInterceptorCore";

    /**
     * Both are written only inside the synchronized getCore; volatile lets handleQuestion read
     * mHandleQuestion after getCore has returned on its thread.
     */
    private static volatile Object core;
    private static volatile Method mHandleQuestion;

    /**
     * Scopes shared with other threads. When exactly one shared scope is live, a
     * question raised on a thread without its own scope is resolved against it.
     */
    private static final Set<Shared> SHARED = ConcurrentHashMap.newKeySet();
    /**
     * OWN_SHARED holds the scope this thread published, which is removed from SHARED at endScope.
     * ADOPTED is set on a foreign thread only while handleAdopted runs.
     */
    private static final ThreadLocal<Shared> OWN_SHARED = new ThreadLocal<>();
    private static final ThreadLocal<Shared> ADOPTED = new ThreadLocal<>();

    public enum Mode {
        OFF,
        OBSERVE,
        AUTO_TERMINATE,
        ANSWER,
        CAPTURE
    }

    public static final class CapturedQuestion {
        public final String message;
        public final List<String> answers;
        public final List<String> answerCodes;
        public final List<Boolean> answerDefaults;
        public final String chosenAnswer;
        public final String chosenAnswerCode;

        /**
         * The short form leaves the codes and defaults empty and the chosen answer code null.
         */
        public CapturedQuestion(String message, List<String> answers, String chosenAnswer) {
            this(message, answers, List.of(), List.of(), chosenAnswer, null);
        }

        public CapturedQuestion(String message,
                List<String> answers,
                List<String> answerCodes,
                List<Boolean> answerDefaults,
                String chosenAnswer,
                String chosenAnswerCode) {
            this.message = message;
            this.answers = answers;
            // Null code and default lists become empty immutable lists so readers need no null
            // checks; message and answers are stored exactly as given.
            this.answerCodes = answerCodes == null ? List.of() : answerCodes;
            this.answerDefaults = answerDefaults == null ? List.of() : answerDefaults;
            this.chosenAnswer = chosenAnswer;
            this.chosenAnswerCode = chosenAnswerCode;
        }
    }

    /**
     * Creates the core once; synchronized so two questions arriving at the same time do not build
     * it twice. Any failure is wrapped in a RuntimeException, which handleQuestion catches.
     */
    private static synchronized Object getCore() {
        if (core == null) {
            try {
                Class<?> impl;
                if (ProtectionBootstrap.isReady()) {
                    impl = ProtectionBootstrap.getProtectedLoader().loadProtectedClass(CORE_FQN);
                } else {
                    // Protection not ready — load the core class directly.
                    impl = Class.forName(CORE_FQN);
                }
                core = impl.getDeclaredConstructor().newInstance();

                Class<?> pQ = null;
                // The context parameter type is read from the interface at runtime and used to
                // resolve the core's two-argument handleQuestion(context, Mode).
                for (Method m : IInfobaseSynchonizationQuestionHandler.class.getMethods()) {
                    if ("handleQuestion".equals(m.getName())) {
                        pQ = m.getParameterTypes()[0]; // IInfobaseSynchonizationQuestionContext
                        break;
                    }
                }
                if (pQ == null) {
                    throw new IllegalStateException("обработка вопроса обновления базы недоступна в этой версии среды");
                }
                mHandleQuestion = impl.getMethod("handleQuestion", pQ, Mode.class);
            } catch (Throwable t) {
                throw new RuntimeException("Failed to initialize SessionQuestionInterceptorCore: " + t.getMessage(), t);
            }
        }
        return core;
    }

    /**
     * A null mode becomes OFF, and captures left by an earlier scope on this thread are dropped.
     * DESIRED_ANSWER is not touched, so an answer set before beginScope survives.
     */
    public static void beginScope(Mode mode) {
        if (mode == null) {
            mode = Mode.OFF;
        }
        CURRENT.set(mode);
        CAPTURED.remove();
    }

    /**
     * Captured questions and the desired answer stay on the thread after this call, until the next
     * beginScope or clearDesiredAnswerCode.
     */
    public static void endScope() {
        CURRENT.remove();
        Shared own = OWN_SHARED.get();
        if (own != null) {
            SHARED.remove(own);
            OWN_SHARED.remove();
        }
    }

    /**
     * Publishes the current scope so that questions raised on other threads can be
     * resolved against it. A no-op when no scope is active or the mode is OFF.
     */
    public static void shareWithEnvironmentThreads(Supplier<String> lockRelief) {
        Mode mode = CURRENT.get();
        if (mode == null || mode == Mode.OFF) {
            return;
        }
        // Synchronized list used both by this thread and by the threads adopting the scope.
        List<CapturedQuestion> captures = Collections.synchronizedList(new ArrayList<>());
        // Earlier captures are copied so that getCapturedQuestions still returns them after the
        // list is swapped.
        List<CapturedQuestion> existing = CAPTURED.get();
        if (existing != null) {
            captures.addAll(existing);
        }
        CAPTURED.set(captures);
        // The mode and desired answer are snapshotted here, so later setDesiredAnswerCode calls on
        // this thread do not reach adopting threads.
        Shared shared = new Shared(mode, DESIRED_ANSWER.get(), captures, lockRelief);
        // Publishing again replaces the previous entry, so each thread contributes at most one
        // scope to SHARED.
        Shared previous = OWN_SHARED.get();
        if (previous != null) {
            SHARED.remove(previous);
        }
        OWN_SHARED.set(shared);
        SHARED.add(shared);
    }

    /**
     * Runs the scope's lock-relief supplier at most once per shared scope. Returns its
     * result, an error message if it failed, or {@code null} when there is nothing to run.
     */
    public static String relieveLockOnce() {
        // The adopted scope is preferred, so a foreign thread resolving a question runs the
        // owner's relief. The owner thread falls back to its own scope.
        Shared shared = ADOPTED.get();
        if (shared == null) {
            shared = OWN_SHARED.get();
        }
        // The flag is set, at once with its check, before the supplier runs, so two threads never
        // both run it and a supplier that throws is not run a second time.
        if (shared == null || shared.lockRelief == null || !shared.relieved.compareAndSet(false, true)) {
            return null;
        }
        try {
            return shared.lockRelief.get();
        } catch (Throwable t) {
            // A failure is returned as message text instead of being thrown.
            return "занявшие базу сеансы завершить не удалось: " + t.getMessage();
        }
    }

    public static void setDesiredAnswerCode(String answerCode) {
        // A null or empty code clears the value, so an empty string is never stored.
        if (answerCode != null && !answerCode.isEmpty()) {
            DESIRED_ANSWER.set(answerCode);
        } else {
            DESIRED_ANSWER.remove();
        }
    }

    public static void clearDesiredAnswerCode() {
        DESIRED_ANSWER.remove();
    }

    public static String desiredAnswerCode() {
        return DESIRED_ANSWER.get();
    }

    public static void recordQuestion(String message, List<String> answers, String chosenAnswer) {
        // Short form: no answer codes or defaults, chosen answer code unknown.
        recordQuestion(message, answers, null, null, chosenAnswer, null);
    }

    public static void recordQuestion(String message,
            List<String> answers,
            List<String> answerCodes,
            List<Boolean> answerDefaults,
            String chosenAnswer,
            String chosenAnswerCode) {
        // Outside a shared scope, the list is created lazily as a plain ArrayList on the first
        // record.
        List<CapturedQuestion> list = CAPTURED.get();
        if (list == null) {
            list = new ArrayList<>();
            CAPTURED.set(list);
        }
        list.add(new CapturedQuestion(message, answers, answerCodes, answerDefaults, chosenAnswer, chosenAnswerCode));
    }

    public static List<CapturedQuestion> getCapturedQuestions() {
        List<CapturedQuestion> list = CAPTURED.get();
        // Returns an immutable snapshot; records added later do not change it.
        return list == null ? List.of() : List.copyOf(list);
    }

    @Override
    public Optional<InfobaseSynchonizationQuestionAnswer> handleQuestion(IInfobaseSynchonizationQuestionContext context) {
        // On a thread with no scope, for example when SHARED holds one scope in CAPTURE mode,
        // handleAdopted sets CURRENT to CAPTURE and the nested call takes the core path. With zero
        // or two live shared scopes, the result is empty.
        Mode mode = CURRENT.get();
        if (mode == null) {
            Shared shared = soleShared();
            if (shared != null) {
                return handleAdopted(shared, context);
            }
        }
        if (mode == null || mode == Mode.OFF) {
            return Optional.empty();
        }
        // Any failure while loading or invoking the core yields an empty result, which leaves the
        // question unanswered by this handler.
        try {
            Object impl = getCore();
            @SuppressWarnings("unchecked")
            Optional<InfobaseSynchonizationQuestionAnswer> result =
                    (Optional<InfobaseSynchonizationQuestionAnswer>) mHandleQuestion.invoke(impl, context, mode);
            return result;
        } catch (Throwable t) {
            return Optional.empty();
        }
    }

    /** The single live shared scope, or {@code null} when zero or several are live. */
    private static Shared soleShared() {
        // Returns null as soon as a second element appears; with two live scopes it is unclear
        // which one owns the question.
        Shared found = null;
        for (Shared candidate : SHARED) {
            if (found != null) {
                return null;
            }
            found = candidate;
        }
        return found;
    }

    /** Resolves a question raised on a foreign thread against the adopted scope. */
    private Optional<InfobaseSynchonizationQuestionAnswer> handleAdopted(
            Shared shared, IInfobaseSynchonizationQuestionContext context) {
        // After this, CURRENT is non-null, so the nested handleQuestion goes to the core instead
        // of adopting again.
        CURRENT.set(shared.mode);
        CAPTURED.set(shared.captured);
        if (shared.desired != null) {
            DESIRED_ANSWER.set(shared.desired);
        }
        ADOPTED.set(shared);
        try {
            return handleQuestion(context);
        } finally {
            // All four thread-locals are cleared so the foreign thread keeps no scope state after
            // the question.
            CURRENT.remove();
            CAPTURED.remove();
            DESIRED_ANSWER.remove();
            ADOPTED.remove();
        }
    }

    private static final class Shared {
        final Mode mode;
        final String desired;
        final List<CapturedQuestion> captured;
        final Supplier<String> lockRelief;
        /**
         * Atomic so that a relief run on one thread is seen by the other threads sharing the
         * scope, and only one of them runs it.
         */
        final AtomicBoolean relieved = new AtomicBoolean();

        Shared(Mode mode, String desired, List<CapturedQuestion> captured, Supplier<String> lockRelief) {
            this.mode = mode;
            this.desired = desired;
            this.captured = captured;
            this.lockRelief = lockRelief;
        }
    }
}
