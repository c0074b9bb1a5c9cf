/*
 * STAND-IN for the host IDE's infobase synchronization (the 1C IDE is not available here). It
 * loads a configuration and its extensions from their files into a file infobase and updates the
 * database configuration, through the platform's command line. When sessions hold the infobase it
 * asks the registered question handlers (OSGi services of IInfobaseSynchonizationQuestionHandler)
 * whether to end them; without an answer it takes the default, which cancels the update.
 */
package com._1c.g5.v8.dt.platform.services.core.infobases.sync;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public final class InfobaseSynchronizer {

    public static final String TERMINATE = "TERMINATE_SESSIONS";
    public static final String CANCEL = "CANCEL";

    private InfobaseSynchronizer() {}

    /**
     * Loads each participant (null key: the configuration; otherwise an extension's name) from its
     * folder and updates the database. Returns the platform's messages; throws IllegalStateException
     * with them when the update did not happen.
     */
    public static String synchronize(String platform, Path infobase, Map<String, File> participants) throws IOException {
        StringBuilder log = new StringBuilder();
        for (Map.Entry<String, File> p : participants.entrySet()) {
            run(platform, infobase, log, p.getKey(), "/LoadConfigFromFiles", p.getValue().getPath());
        }
        Path lock = infobase.resolve("1Cv8.lck");
        if (Files.exists(lock)) {
            String code = ask("Информационная база используется сеансами (" + Files.readString(lock).trim()
                + "). Завершить сеансы и продолжить обновление?");
            if (!TERMINATE.equals(code)) throw new IllegalStateException(log + "Обновление отменено: база занята сеансами.");
            Files.deleteIfExists(lock);
            log.append("Сеансы завершены\n");
        }
        for (String name : participants.keySet()) run(platform, infobase, log, name, "/UpdateDBCfg");
        return log.toString();
    }

    private static void run(String platform, Path infobase, StringBuilder log, String extension, String... action)
            throws IOException {
        Path out = Files.createTempFile("1cv8-out", ".log");
        List<String> command = new ArrayList<>(List.of(platform, "DESIGNER", "/F", infobase.toString()));
        command.addAll(List.of(action));
        if (extension != null) command.addAll(List.of("-Extension", extension));
        command.addAll(List.of("/Out", out.toString()));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            boolean finished = process.waitFor(10, TimeUnit.MINUTES);
            log.append(Files.readString(out, StandardCharsets.UTF_8));
            if (!finished || process.exitValue() != 0) throw new IllegalStateException(log.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Обновление прервано");
        } finally {
            Files.deleteIfExists(out);
        }
    }

    /** The first answer a registered handler gives, or the default. */
    private static String ask(String message) {
        Question question = new Question(message);
        BundleContext context = FrameworkUtil.getBundle(InfobaseSynchronizer.class).getBundleContext();
        try {
            for (ServiceReference<IInfobaseSynchonizationQuestionHandler> ref
                    : context.getServiceReferences(IInfobaseSynchonizationQuestionHandler.class, null)) {
                IInfobaseSynchonizationQuestionHandler handler = context.getService(ref);
                try {
                    Optional<IInfobaseSynchonizationQuestionHandler.InfobaseSynchonizationQuestionAnswer> answer =
                        handler == null ? Optional.empty() : handler.handleQuestion(question);
                    if (answer.isPresent()) return answer.get().getCode();
                } finally {
                    context.ungetService(ref);
                }
            }
        } catch (org.osgi.framework.InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
        return question.getDefaultAnswerCode();
    }

    private static final class Question implements IInfobaseSynchonizationQuestionHandler.IInfobaseSynchonizationQuestionContext {
        private final String message;

        Question(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public List<String> getAnswers() {
            return List.of("Завершить сеансы и продолжить", "Отменить обновление");
        }

        @Override
        public List<String> getAnswerCodes() {
            return List.of(TERMINATE, CANCEL);
        }

        @Override
        public String getDefaultAnswerCode() {
            return CANCEL;
        }

        @Override
        public IInfobaseSynchonizationQuestionHandler.InfobaseSynchonizationQuestionAnswer answer(String code) {
            if (!getAnswerCodes().contains(code)) throw new IllegalArgumentException("Нет ответа с кодом " + code);
            return () -> code;
        }
    }
}
