/*
 * Starts the dismisser core by reflection: the core class is looked up by name on each call,
 * through the protected loader when ProtectionBootstrap reports ready and through the ordinary
 * class lookup otherwise, and then its public no-argument static start is run.
 */
package com.mivatix.edt.rsv.server;

import com.mivatix.edt.rsv.protection.ProtectionBootstrap;

/**
 * Запуск ядра {@code AdminDialogDismisserCore}.
 */
public final class AdminDialogDismisser {

    private AdminDialogDismisser() { }

    /**
     * Загрузить ядро и вызвать его статический {@code start()}: при готовом
     * {@link ProtectionBootstrap} — через защищённый загрузчик, иначе — обычным
     * {@code Class.forName}.
     */
    public static void start() throws Exception {
        final Class<?> core = ProtectionBootstrap.isReady()
                ? ProtectionBootstrap.getProtectedLoader().loadProtectedClass(
                        "com.mivatix.edt.rsv.bootstrap.AdminDialogDismisserCore") //$NON-NLS-1$
                : Class.forName("com.mivatix.edt.rsv.bootstrap.AdminDialogDismisserCore"); //$NON-NLS-1$
        // The null receiver works only because start is static. An exception thrown inside start
        // reaches the caller wrapped in InvocationTargetException.
        core.getMethod("start").invoke(null); //$NON-NLS-1$
    }

}
