/*
 * Turns failures of the plugin's own code into user-facing text, and tells them apart from
 * ordinary tool errors. remember takes a snapshot of the bundle file's size and modification time,
 * and fileChanged compares the file on disk against that snapshot. isOwnCodeLoadFailure walks an
 * exception's cause chain looking for signs that the plugin's own classes or archive could not be
 * read. failurePayload and loadFailureText use that check to choose between the restart message
 * and a description of the root cause.
 */
package com.mivatix.edt.rsv.server;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.zip.ZipException;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

/**
 * Контроль целостности установленного файла плагина: снимок размера и времени
 * изменения файла bundle и распознавание сбоев загрузки собственного кода.
 *
 * Что считаем сбоем загрузки своего кода (по цепочке причин):
 *  - NoClassDefFoundError / ClassNotFoundException с именем класса своего пакета;
 *  - ProtectionException, в сообщении которого есть "resource" или "не найден";
 *  - ZipException или сообщение "opening zip file".
 */
public final class PluginIntegrity {

    /**
     * Stays null until remember succeeds. While it is null, fileChanged reports no snapshot rather
     * than a change.
     */
    private static volatile File bundleFile;
    /**
     * -1 means no snapshot has been taken. These values are only compared once bundleFile is set.
     */
    private static volatile long bundleSize = -1;
    private static volatile long bundleModified = -1;
    /**
     * Both the dotted and the slash form are kept because class names in loading errors can appear
     * either way; NoClassDefFoundError usually uses the slash form.
     */
    private static final String OWN_DOT = "com.mivatix.edt.rsv";
    private static final String OWN_SLASH = "com/mivatix/edt/rsv";

    private PluginIntegrity() {
    }

    /** Запоминает файл bundle, его размер и время изменения. */
    public static void remember(Bundle bundle) {
        try {
            // Only a regular file, such as a jar, is captured. An unpacked directory bundle leaves
            // the snapshot unset, so fileChanged later returns null.
            File file = bundle == null ? null : FileLocator.getBundleFile(bundle);
            if (file != null && file.isFile()) {
                bundleFile = file;
                bundleSize = file.length();
                bundleModified = file.lastModified();
            }
        } catch (Throwable thrown) {
            // Снимок не получится — это не мешает работе плагина.
        }
    }

    /**
     * true, если файл плагина на диске перестал соответствовать запомненному снимку;
     * null, если снимка нет.
     */
    public static Boolean fileChanged() {
        File file = bundleFile;
        if (file == null) {
            return null;
        }
        if (!file.isFile()) {
            return true;
        }
        // Either difference counts as a change. For example, a snapshot of 1000 bytes against a
        // current length of 1200 gives true, even if the modification time matches.
        return file.length() != bundleSize || file.lastModified() != bundleModified;
    }

    /** true, если сбой похож на подмену файла плагина под работающим EDT. */
    public static boolean isOwnCodeLoadFailure(Throwable thrown) {
        // Follows getCause down the chain. A throwable that names itself as its own cause ends the
        // walk instead of looping on itself.
        for (Throwable current = thrown; current != null;
                current = current.getCause() == current ? null : current.getCause()) {
            // A null message becomes an empty string so the contains checks below need no null
            // handling.
            String message = current.getMessage() == null ? "" : current.getMessage();
            if ((current instanceof NoClassDefFoundError || current instanceof ClassNotFoundException)
                    && (message.contains(OWN_DOT)
                    || message.contains(OWN_SLASH))) {
                return true;
            }
            // Matched by simple name only, so an exception class with this name from any package
            // qualifies.
            if ("ProtectionException".equals(current.getClass().getSimpleName())
                    && (message.contains("resource") || message.contains("не найден"))) {
                return true;
            }
            // Any ZipException in the chain counts, even one that does not mention this plugin's
            // package.
            if (current instanceof ZipException
                    || message.contains("opening zip file")) {
                return true;
            }
        }
        return false;
    }

    /** Единый текст пользователю про подмену файла под работающим EDT. */
    public static String message() {
        // A null result (no snapshot) is treated like "not changed", so the generic "unavailable
        // or damaged" text is used instead.
        if (Boolean.TRUE.equals(fileChanged())) {
            return "Файл плагина MCP:RSV на диске заменён или удалён, пока 1C:EDT работала "
                    + "(так бывает, если плагин обновили или переустановили при запущенной среде). "
                    + "Уже загруженные инструменты работают дальше, остальные не загрузятся до "
                    + "перезапуска. Перезапустите 1C:EDT — после этого инструменты заработают "
                    + "на установленной сейчас сборке.";
        }
        return "Часть плагина MCP:RSV не загрузилась: файл плагина на диске недоступен или "
                + "повреждён (например, его обновили или переустановили при запущенной среде). "
                + "Перезапустите 1C:EDT; если после перезапуска повторится — переустановите плагин.";
    }

    /**
     * Ответ инструмента при сбое выполнения. При сбое загрузки своего кода — текст
     * {@link #message()}, признак {@code pluginFileChanged} и требование перезапуска;
     * иначе — описание корневой причины.
     */
    public static JsonObject failurePayload(String toolName, Throwable thrown) {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        if (isOwnCodeLoadFailure(thrown)) {
            response.addProperty("error", message());
            // Becomes false both when the file is unchanged and when no snapshot exists.
            response.addProperty("pluginFileChanged", Boolean.TRUE.equals(fileChanged()));
            response.addProperty("restartRequired", true);
        } else {
            Throwable root = thrown;
            // Descends to the deepest cause. For a chain RuntimeException → IOException → null,
            // root ends at the IOException.
            while (root.getCause() != null && root.getCause() != root) {
                root = root.getCause();
            }
            String cause = root.getMessage();
            // An empty or whitespace-only message is replaced by a short description of the
            // exception's class.
            if (cause == null || cause.isBlank()) {
                cause = humanKind(root);
            }
            response.addProperty("error", "Инструмент " + toolName
                    + " завершился внутренней ошибкой: " + cause
                    + ". Если вызов что-то менял, изменение могло не завершиться — проверьте "
                    + "результат перед повтором. Подробности — журнал ошибок 1C:EDT (Error Log).");
        }
        return response;
    }

    /** Короткое русское описание класса исключения для сообщения пользователю (вместо NullPointerException). */
    private static String humanKind(Throwable thrown) {
        if (thrown instanceof NullPointerException) {
            return "обращение к отсутствующему значению (внутренняя ошибка)";
        }
        if (thrown instanceof OutOfMemoryError) {
            return "среде не хватило памяти";
        }
        if (thrown instanceof StackOverflowError) {
            return "слишком глубокая вложенность при обработке";
        }
        // Checks run in order and the first match wins. Any other class gets the generic "reason
        // not given" text.
        if (thrown instanceof IllegalStateException || thrown instanceof IllegalArgumentException) {
            return "неожиданное состояние объекта или параметра";
        }
        return "причина не названа";
    }

    /** Текст ошибки загрузки ядра плагина: понятный, если это подмена файла под EDT. */
    public static String loadFailureText(Throwable thrown) {
        if (isOwnCodeLoadFailure(thrown)) {
            return message();
        }
        // For other failures the top-level exception is reported, not its root cause. A null
        // message shows as the word null.
        return thrown.getClass().getSimpleName() + ": " + thrown.getMessage();
    }

}
