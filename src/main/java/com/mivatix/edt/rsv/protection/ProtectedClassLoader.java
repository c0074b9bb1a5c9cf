/*
 * Loads the Core classes for the protection layer. Built with a null parent it is the DEV_MODE
 * pass-through: the plain classes come from the plug-in's own loader. Built with the bundle's
 * loader, a protected class is read from its packaged resource, handed to
 * NativeBridge.nativeDecryptClass and defined from what the native side returns; a class without
 * such a resource (the plug-in's open classes, libraries, the JDK) comes from the parent, so the
 * cores share the bundle's types. Each protected name is defined once per loader.
 */
package com.mivatix.edt.rsv.protection;

import java.io.IOException;
import java.io.InputStream;

/** Загрузчик защищённых Core-классов. */
public final class ProtectedClassLoader extends ClassLoader {

    /** Folder of the packaged protected classes inside the bundle. */
    private static final String PROTECTED_PREFIX = "resources/protected/"; //$NON-NLS-1$
    private static final String PROTECTED_SUFFIX = ".bin"; //$NON-NLS-1$

    static {
        registerAsParallelCapable();
    }

    /** True for the DEV_MODE pass-through. */
    private final boolean passThrough;

    public ProtectedClassLoader(ClassLoader parent) {
        super(parent != null ? parent : ProtectedClassLoader.class.getClassLoader());
        this.passThrough = parent == null;
    }

    /** The Core class by its binary name. */
    public Class<?> loadProtectedClass(String binaryName) throws ClassNotFoundException {
        if (passThrough) {
            return Class.forName(binaryName, true, getParent());
        }
        return loadClass(binaryName);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (passThrough) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] packaged = readPackaged(name);
                c = packaged != null ? defineProtected(name, packaged) : getParent().loadClass(name);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> defineProtected(String name, byte[] packaged) throws ClassNotFoundException {
        byte[] bytes = NativeBridge.nativeDecryptClass(packaged);
        if (bytes == null) {
            throw new ClassNotFoundException(name + ": класс не получен от нативного модуля"); //$NON-NLS-1$
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The packaged bytes of a protected class, or null when the name has none. */
    private byte[] readPackaged(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(PROTECTED_PREFIX + name + PROTECTED_SUFFIX)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
