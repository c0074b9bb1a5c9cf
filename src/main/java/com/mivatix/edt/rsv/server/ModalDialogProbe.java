/*
 * Reports which modal dialogs are open in the workbench window and which threads are blocked
 * inside an SWT syncExec call. blockingDialogs posts scan to the UI thread and waits on a latch
 * for at most PROBE_TIMEOUT_MS. scan walks the visible modal shells and builds one JSON object per
 * dialog from collectText and collectButtons. threadsAwaitingInterface needs no UI thread: it
 * reads the stack traces of every live thread from the caller's own thread. Every failure is
 * swallowed and becomes null or a partial result.
 */
package com.mivatix.edt.rsv.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Обнаружение модальных диалогов в окне EDT и потоков, ждущих UI-поток через
 * {@code syncExec}.
 *
 * <p>Окно читается только в UI-потоке через {@code asyncExec}; вызывающий поток
 * ждёт ответа не дольше {@link #PROBE_TIMEOUT_MS}.
 */
public final class ModalDialogProbe {

    /** Сколько ждать ответ от UI-потока, чтобы не зависнуть вместе с ним. */
    private static final long PROBE_TIMEOUT_MS = 2500;

    /** Предел длины собранного текста диалога. */
    private static final int MAX_TEXT_LEN = 600;

    /**
     * Only static helpers are offered, so no instance is ever made.
     */
    private ModalDialogProbe() {
    }

    /**
     * Список модальных диалогов в окне EDT или {@code null} — диалогов нет либо
     * выяснить не удалось.
     */
    public static JsonArray blockingDialogs() {
        try {
            // With no running workbench or a disposed display there is no window to look at, and
            // the answer is the same null as "unknown".
            if (!PlatformUI.isWorkbenchRunning()) {
                return null;
            }
            Display display = PlatformUI.getWorkbench().getDisplay();
            if (display == null || display.isDisposed()) {
                return null;
            }

            // asyncExec, не syncExec: если UI-поток занят, проверка уходит по
            // таймауту, а не зависает вместе с ним.
            final JsonArray[] result = new JsonArray[1];
            // The one-element array carries scan's result out of the lambda. countDown sits in
            // finally so the waiter is released even when scan throws, and the latch's
            // happens-before edge makes result[0] visible here.
            final CountDownLatch latch = new CountDownLatch(1);
            display.asyncExec(() -> {
                try {
                    result[0] = scan(display);
                } catch (Throwable ignored) {
                    // Ошибка проверки означает «неизвестно».
                } finally {
                    latch.countDown();
                }
            });
            // On timeout null is returned at once. If the UI thread runs the task later, its write
            // lands in a local array nobody reads. So null covers no dialogs, a failed scan and a
            // busy UI thread alike.
            return latch.await(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS) ? result[0] : null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so code further up still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Идентификаторы потоков (кроме UI-потока), которые сейчас ждут в
     * {@code syncExec} из {@code org.eclipse.swt.widgets}.
     */
    public static Set<Long> threadsAwaitingInterface() {
        Set<Long> awaiting = new HashSet<>();
        try {
            // gui stays null when the workbench is down, and then no thread is skipped by the
            // identity check below.
            Thread gui = null;
            if (PlatformUI.isWorkbenchRunning()) {
                Display display = PlatformUI.getWorkbench().getDisplay();
                if (display != null && !display.isDisposed()) {
                    gui = display.getThread();
                }
            }
            for (Map.Entry<Thread, StackTraceElement[]> entry
                    : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                if (thread == gui) {
                    continue;
                }
                Thread.State state = thread.getState();
                // Only parked threads count, so a RUNNABLE thread that is merely passing through
                // syncExec is not reported.
                if (state != Thread.State.WAITING
                        && state != Thread.State.TIMED_WAITING) {
                    continue;
                }
                // One matching frame anywhere in the stack is enough, for example Display.syncExec
                // beneath the worker's own frames. break stops at the first match.
                for (StackTraceElement frame : entry.getValue()) {
                    if ("syncExec".equals(frame.getMethodName())
                            && frame.getClassName().startsWith("org.eclipse.swt.widgets.")) {
                        awaiting.add(thread.getId());
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Отдаём то, что успели собрать.
        }
        return awaiting;
    }

    private static JsonArray scan(Display display) {
        // A shell counts as blocking when its style carries any of the three modal bits, so
        // modeless tool windows fail the mask test below.
        int kind = SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL | SWT.PRIMARY_MODAL;
        JsonArray found = new JsonArray();
        for (Shell shell : display.getShells()) {
            if (shell.isDisposed() || !shell.isVisible()) {
                continue;
            }
            if ((shell.getStyle() & kind) == 0) {
                continue;
            }
            // Окно прогресса не считается блокирующим диалогом.
            if (shell.getData() instanceof ProgressMonitorDialog) {
                continue;
            }

            JsonObject dialog = new JsonObject();
            String title = shell.getText();
            // The title is always present, as an empty string when SWT gives null. The text and
            // buttons keys are added only when they have content.
            dialog.addProperty("title", title == null ? "" : title.trim());

            String text = collectText(shell);
            if (!text.isEmpty()) {
                dialog.addProperty("text", text);
            }

            JsonArray buttons = new JsonArray();
            for (String button : collectButtons(shell)) {
                buttons.add(button);
            }
            if (buttons.size() > 0) {
                dialog.add("buttons", buttons);
            }
            found.add(dialog);
        }
        // An empty scan becomes null, the same value blockingDialogs returns for "unknown", so
        // callers see a single sign for nothing to report.
        return found.size() > 0 ? found : null;
    }

    private static String collectText(Composite root) {
        StringBuilder text = new StringBuilder();
        appendLabels(root, text);
        String trimmed = text.toString().trim();
        // Example: a collected text of 641 characters becomes its first 600 characters followed by
        // the ellipsis.
        return trimmed.length() > MAX_TEXT_LEN ? trimmed.substring(0, MAX_TEXT_LEN) + "…" : trimmed;
    }

    private static void appendLabels(Composite parent, StringBuilder out) {
        for (Control child : parent.getChildren()) {
            if (child.isDisposed()) {
                continue;
            }
            if (child instanceof Label) {
                append(out, ((Label) child).getText());
            } else if (child instanceof Text) {
                append(out, ((Text) child).getText());
            } else if (child instanceof CLabel) {
                append(out, ((CLabel) child).getText());
            } else if (child instanceof Composite) {
                appendLabels((Composite) child, out);
            }
        }
    }

    private static void append(StringBuilder out, String value) {
        if (value == null) {
            return;
        }
        String trimmed = value.trim();
        // Once the buffer is past MAX_TEXT_LEN, further pieces are dropped, but the piece that
        // crosses the limit is kept whole. For example, 590 characters plus a 50-character label
        // gives 641, and collectText then cuts the overflow.
        if (trimmed.isEmpty() || out.length() > MAX_TEXT_LEN) {
            return;
        }
        if (out.length() > 0) {
            out.append(' ');
        }
        out.append(trimmed);
    }

    /** Надписи кнопок без повторов и без знаков мнемоники. */
    private static List<String> collectButtons(Composite root) {
        List<String> buttons = new ArrayList<>();
        collectButtons(root, buttons);
        return buttons;
    }

    private static void collectButtons(Composite parent, List<String> out) {
        for (Control child : parent.getChildren()) {
            if (child.isDisposed()) {
                continue;
            }
            if (child instanceof Button) {
                String label = ((Button) child).getText();
                if (label == null || label.trim().isEmpty()) {
                    continue;
                }
                // '&' в надписи SWT отмечает клавишу-мнемонику.
                final String text = label.replace("&", "").trim();
                // A linear search keeps the first-seen order and drops repeats. For example, "&OK"
                // in two panes is listed once, as "OK".
                if (!out.contains(text)) {
                    out.add(text);
                }
            } else if (child instanceof Composite) {
                collectButtons((Composite) child, out);
            }
        }
    }
}
