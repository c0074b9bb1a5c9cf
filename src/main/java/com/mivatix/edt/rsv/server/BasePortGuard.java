/*
 * Keeps trying to take over the configured base port when this instance had to start its main
 * server on another port. start schedules tryAcquire on one daemon thread, first ten seconds after
 * the call and then ten seconds after each attempt ends. tryAcquire starts an extra McpServer on
 * the base port and clears the foreign-occupant warning when it succeeds. It does nothing while
 * that server is running or while a stale-build warning exists. stop shuts down both the scheduler
 * and the extra server. The three static fields are the only shared state, and start and stop are
 * synchronized on the class.
 */
package com.mivatix.edt.rsv.server;

import com.mivatix.edt.rsv.Activator;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Страж базового MCP-порта.
 *
 * <p>Если основной сервер поднят не на базовом порту, страж периодически пытается
 * поднять дополнительный сервер на базовом порту: когда тот освободится, клиенты,
 * привязанные к базовому порту, попадут на этот инстанс.
 */
public final class BasePortGuard {

    private static final ILog LOG = Platform.getLog(BasePortGuard.class);

    /** Период попытки подхвата базового порта, секунд. */
    private static final int RETRY_PERIOD_SECONDS = 10;

    /**
     * This is non-null exactly between start and stop, so start treats it as the "already running"
     * flag.
     */
    private static volatile ScheduledExecutorService scheduler;
    /** Сервер, поднятый на базовом порту. */
    private static volatile McpServer baseServer;
    /** Чтобы сообщение о stale-сборке не повторялось раз в {@value #RETRY_PERIOD_SECONDS} с. */
    private static volatile boolean staleAcquireReported;

    private BasePortGuard() {
    }

    /**
     * Запустить стража: периодически пытаться подхватить базовый порт; при успехе —
     * снять предупреждение о чужом занятии порта. No-op, если базовый и рабочий
     * порты совпадают или страж уже запущен.
     *
     * @param basePort базовый порт (конфигурация)
     * @param port     порт, на котором уже поднят основной сервер
     */
    public static synchronized void start(final int basePort, final int port) {
        // Equal ports mean the main server already owns the base port, so there is nothing left to
        // take over.
        if (basePort == port || scheduler != null) {
            return;
        }
        final ScheduledExecutorService exec =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    final Thread t = new Thread(r, "MCP-RSV-BasePortGuard"); //$NON-NLS-1$
                    // Because the thread is a daemon, the guard never keeps the JVM from exiting.
                    t.setDaemon(true);
                    return t;
                });
        scheduler = exec;
        // With a fixed delay, the next attempt is counted from the end of the previous one. A slow
        // bind attempt therefore never overlaps the next. For example, attempts happen 10 s after
        // start and then 10 s after each failure.
        exec.scheduleWithFixedDelay(() -> tryAcquire(basePort),
                RETRY_PERIOD_SECONDS, RETRY_PERIOD_SECONDS, TimeUnit.SECONDS);
        LOG.log(new Status(IStatus.INFO, "com.mivatix.edt.rsv.server", //$NON-NLS-1$
                "MCP:RSV: сервер поднят на порту " + port //$NON-NLS-1$
                        + " (базовый " + basePort + " занят другим инстансом EDT); " //$NON-NLS-1$ //$NON-NLS-2$
                        + "при освобождении базового порта он будет подхвачен")); //$NON-NLS-1$
    }

    /** Остановить стража и сервер на базовом порту. */
    public static synchronized void stop() {
        if (scheduler != null) {
            // shutdownNow also cancels the pending attempt, and the field is cleared so that a
            // later start can create a new scheduler.
            scheduler.shutdownNow();
            scheduler = null;
        }
        final McpServer s = baseServer;
        if (s != null) {
            try {
                s.stop();
            } catch (final RuntimeException e) {
                // ignore
            }
            baseServer = null;
        }
    }

    private static void tryAcquire(final int basePort) {
        final McpServer current = baseServer;
        // A running base server means the port is held, so there is nothing to do. A server that
        // has stopped is replaced by a fresh attempt on the next tick.
        if (current != null && current.isRunning()) {
            return;
        }
        // При stale-сборке порт не подхватывается; предупреждение пишется один раз.
        final String stale = Activator.getStaleBuildWarning();
        if (stale != null) {
            if (!staleAcquireReported) {
                staleAcquireReported = true;
                LOG.log(new Status(IStatus.WARNING, "com.mivatix.edt.rsv.server", //$NON-NLS-1$
                        "MCP:RSV: базовый порт " + basePort + " не подхвачен: " + stale)); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return;
        }
        try {
            // Binding throws while another process holds the port. baseServer is assigned only
            // after start returns, so a failed attempt leaves the field as it was; a stop that came
            // while this attempt was starting the server finds it stopped here.
            final McpServer s = new McpServer(basePort);
            s.start();
            synchronized (BasePortGuard.class) {
                if (scheduler == null) {
                    s.stop();
                    return;
                }
                baseServer = s;
            }
            final Activator act = Activator.getDefault();
            if (act != null) {
                act.clearBasePortForeignWarning();
            }
            LOG.log(new Status(IStatus.INFO, "com.mivatix.edt.rsv.server", //$NON-NLS-1$
                    "MCP:RSV: базовый порт " + basePort //$NON-NLS-1$
                            + " освободился и подхвачен этим инстансом — клиенты на http://127.0.0.1:" //$NON-NLS-1$
                            + basePort + "/mcp продолжают работать")); //$NON-NLS-1$
        } catch (final IOException | RuntimeException e) {
            // Порт всё ещё занят — следующая попытка через RETRY_PERIOD_SECONDS.
        }
    }
}
