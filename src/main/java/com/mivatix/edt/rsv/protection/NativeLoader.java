/*
 * Copies the native library for the current OS out of the OSGi bundle, or the classpath when no
 * bundle is present, into a file under java.io.tmpdir and loads it with System.load. The call
 * chain runs detectPlatform, then libraryFileName, then extractFromBundle, then System.load. load
 * is synchronized and marks success only after System.load returns, so a failed attempt can be
 * retried. Every load writes a new randomly named file inside a new directory, private to this
 * user, whose name starts with the library's content hash; both are deleted when the JVM exits.
 */
package com.mivatix.edt.rsv.protection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Загрузчик нативной библиотеки RSV.
 *
 * <p>Платформо-зависимый модуль: распаковывает нужный бинар из состава
 * OSGi-бандла ({@code /resources/native/<platform>/}) во временную
 * директорию и регистрирует её через {@link System#load}.
 *
 * <p>{@code System.load} требует путь к файлу и не может напрямую читать
 * из JAR плагина — приходится распаковывать во время выполнения.
 *
 * <p>Поддерживаемые платформы:
 * <ul>
 *   <li>{@code windows-x86_64} → {@code rsv-native.dll}</li>
 *   <li>{@code linux-x86_64}   → {@code librsv-native.so}</li>
 *   <li>{@code macos-universal} → {@code librsv-native.dylib}</li>
 * </ul>
 */
public final class NativeLoader {

    /**
     * Combined in load as prefix, platform and file name, for example
     * "/resources/native/linux-x86_64/librsv-native.so".
     */
    private static final String RESOURCE_PREFIX = "/resources/native/";
    /**
     * Used only as part of the temp directory name.
     */
    private static final String VERSION = "3.0.0";
    /**
     * Written only inside the synchronized load but read by isLoaded without the lock; volatile
     * makes the write visible to those readers.
     */
    private static volatile boolean loaded = false;
    private static volatile Path loadedPath = null;

    private NativeLoader() {
    }

    /**
     * Загружает нативную библиотеку. Идемпотентно — повторный вызов
     * ничего не делает.
     *
     * @throws ProtectionException если нативная библиотека не найдена
     *                             или не загружается.
     */
    public static synchronized void load() throws ProtectionException {
        if (loaded) {
            return;
        }

        String platform = detectPlatform();
        String libName = libraryFileName(platform);
        String resourcePath = RESOURCE_PREFIX + platform + "/" + libName;

        // A ProtectionException from extraction propagates unchanged. An unsupported OS surfaces
        // earlier as the unchecked IllegalStateException thrown by detectPlatform.
        Path tempLib = extractFromBundle(resourcePath, libName);

        try {
            // On UnsatisfiedLinkError the extracted file stays on disk and loaded stays false.
            System.load(tempLib.toAbsolutePath().toString());
        } catch (UnsatisfiedLinkError e) {
            throw new ProtectionException(
                "Failed to load native library from " + tempLib
                    + ": " + e.getMessage(), e
            );
        }

        // loadedPath is written before the volatile loaded flag, so any thread that sees loaded as
        // true also sees the path.
        loadedPath = tempLib;
        loaded = true;
    }

    /** Был ли загружен нативный модуль. */
    public static boolean isLoaded() {
        return loaded;
    }

    /** Путь, по которому загружена библиотека (для диагностики). */
    public static Path getLoadedPath() {
        return loadedPath;
    }

    /** Платформа текущего хоста. */
    public static String detectPlatform() {
        // os.arch is used only in the error message, so every architecture maps to the same names;
        // Linux on aarch64 still gets "linux-x86_64".
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();

        if (os.startsWith("windows")) {
            return "windows-x86_64";
        }
        // Windows is tested first, then any name containing "mac" or "darwin", then "linux" or
        // "nix"; other names throw.
        if (os.contains("mac") || os.contains("darwin")) {
            return "macos-universal";
        }
        if (os.contains("linux") || os.contains("nix")) {
            return "linux-x86_64";
        }
        throw new IllegalStateException(
            "Unsupported OS: " + os + " (" + arch + ")"
        );
    }

    /**
     * Expects a string from detectPlatform; anything that starts with neither prefix falls through
     * to the .so name.
     */
    private static String libraryFileName(String platform) {
        if (platform.startsWith("windows")) {
            return "rsv-native.dll";
        }
        if (platform.startsWith("macos")) {
            return "librsv-native.dylib";
        }
        return "librsv-native.so";
    }

    /**
     * Распаковывает ресурс из OSGi-бандла во временный файл и возвращает путь.
     *
     * <p>Имя каталога начинается с хеша содержимого библиотеки, имя файла —
     * случайный суффикс.
     */
    private static Path extractFromBundle(String resourcePath, String libName)
        throws ProtectionException {
        byte[] content;

        // FrameworkUtil.getBundle returns null when the class was not loaded by an OSGi framework,
        // such as on a plain classpath, hence the classpath fallback.
        Bundle bundle = FrameworkUtil.getBundle(NativeLoader.class);
        if (bundle == null) {
            content = readFromClasspath(resourcePath);
        } else {
            URL resourceUrl = bundle.getResource(resourcePath);
            if (resourceUrl == null) {
                throw new ProtectionException("Native library resource not found in bundle: " + resourcePath);
            }
            URL fileUrl;
            try {
                // toFileURL may extract the resource into the platform's file cache; the bytes are
                // still read into memory and written again below.
                fileUrl = FileLocator.toFileURL(resourceUrl);
            } catch (IOException e) {
                throw new ProtectionException(
                    "Failed to resolve native library URL: " + resourcePath, e);
            }
            try (InputStream src = fileUrl.openStream()) {
                content = readAllBytes(src);
            } catch (IOException e) {
                throw new ProtectionException(
                    "Failed to read native library from bundle: " + resourcePath, e);
            }
        }

        // Короткий хеш содержимого: разные версии библиотеки попадут
        // в разные каталоги.
        String shortHash = sha256Short(content);
        // Eight hex characters taken from the first group of a random UUID.
        String uid = UUID.randomUUID().toString().substring(0, 8);
        Path tempDirectory;
        try {
            // A new directory that only this user may enter, its name ending in a random part, so no
            // one else can place or swap the library in it; it goes when the JVM exits.
            tempDirectory = Files.createTempDirectory("rsv-native-" + VERSION + "-" + shortHash + "-");
        } catch (IOException e) {
            throw new ProtectionException("Failed to create a directory for the native library", e);
        }
        tempDirectory.toFile().deleteOnExit();

        // Имя файла со случайным суффиксом из UUID.
        String nameWithUid;
        // Puts the suffix before the extension: "librsv-native.so" with uid "abcd1234" becomes
        // "librsv-native-abcd1234.so". dotIndex > 0 leaves names that start with a dot, or have no
        // dot, with the suffix at the end.
        int dotIndex = libName.lastIndexOf('.');
        if (dotIndex > 0) {
            nameWithUid = libName.substring(0, dotIndex) + "-" + uid + libName.substring(dotIndex);
        } else {
            nameWithUid = libName + "-" + uid;
        }

        Path tempLib = tempDirectory.resolve(nameWithUid);

        try {
            // The file goes when the JVM exits, before its directory.
            Files.write(tempLib, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            tempLib.toFile().deleteOnExit();
        } catch (IOException e) {
            throw new ProtectionException(
                "Failed to write native library to " + tempLib, e
            );
        }

        return tempLib;
    }

    private static byte[] readFromClasspath(String resourcePath) throws ProtectionException {
        try (InputStream in = NativeLoader.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new ProtectionException("Native library resource not found on classpath: " + resourcePath);
            }
            return readAllBytes(in);
        } catch (IOException e) {
            throw new ProtectionException("Failed to read native library from classpath: " + resourcePath, e);
        }
    }

    private static byte[] readAllBytes(InputStream in) throws IOException {
        // Starts with 64 KiB capacity to limit regrowth for a library-sized stream.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
        byte[] buffer = new byte[8192];
        int n;
        // read on a non-empty buffer returns at least one byte or -1, so the loop ends only at end
        // of stream.
        while ((n = in.read(buffer)) > 0) {
            baos.write(buffer, 0, n);
        }
        return baos.toByteArray();
    }

    /**
     * Returns the first 8 of the 32 digest bytes as 16 lowercase hex characters; a Byte formatted
     * with %02x prints its unsigned form, so (byte) -1 gives "ff". SHA-256 is required on every
     * Java platform, so the "nohash" branch is not expected to run.
     */
    private static String sha256Short(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data);
            StringBuilder sb = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", hash[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "nohash";
        }
    }
}
