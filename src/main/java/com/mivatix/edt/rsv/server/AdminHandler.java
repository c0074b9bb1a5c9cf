/*
 * Forwards each administrative HTTP exchange to a core handler that is loaded and created anew for
 * every request, through the protected loader when ProtectionBootstrap is ready. The core must
 * implement HttpHandler and have a public no-argument constructor. The exchange is passed on
 * unchanged, so the core writes the whole response.
 */
package com.mivatix.edt.rsv.server;

import com.mivatix.edt.rsv.protection.ProtectionBootstrap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * HTTP-прокси административных вызовов к ядру {@code AdminHandlerCore}.
 *
 * <p>При готовом {@link ProtectionBootstrap} ядро грузится через защищённый
 * загрузчик, иначе — обычным {@code Class.forName}. Ошибки загрузки и создания
 * ядра отдаются как {@link IOException}.
 */
public final class AdminHandler implements HttpHandler {

    /** Имя системного свойства административного режима. */
    public static final String ADMIN_ENABLED_PROPERTY = "edt.rsv.admin"; //$NON-NLS-1$

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            final Class<?> core = ProtectionBootstrap.isReady()
                    ? ProtectionBootstrap.getProtectedLoader().loadProtectedClass(
                            "com.mivatix.edt.rsv.bootstrap.AdminHandlerCore") //$NON-NLS-1$
                    : Class.forName("com.mivatix.edt.rsv.bootstrap.AdminHandlerCore"); //$NON-NLS-1$
            // Because a fresh instance is made for each request, nothing held in core instance
            // fields survives between requests. A core class that is not an HttpHandler fails here
            // with ClassCastException.
            final HttpHandler delegate = (HttpHandler)
                    core.getDeclaredConstructor().newInstance();
            delegate.handle(exchange);
        } catch (IOException e) {
            // IOException from the core keeps its original type and message. Every other failure,
            // including a LinkageError raised while loading the class, becomes the generic
            // IOException below.
            throw e;
        } catch (Exception | LinkageError e) {
            throw new IOException("Administrative service unavailable", e); //$NON-NLS-1$
        }
    }

}
