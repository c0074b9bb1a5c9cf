/*
 * The licence cache: one JSON file, ~/.edt-rsv/license.json, written by the registration dialog
 * after activation or a trial and read at start by the protection layer and the licence check.
 * The home folder is read from user.home on every call. read gives null when the file is missing
 * or unreadable; write replaces the whole file.
 */
package com.mivatix.edt.rsv.license;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Локальный кэш лицензии. */
public final class LicenseCache {

    private static final String DIR_NAME = ".edt-rsv"; //$NON-NLS-1$
    private static final String FILE_NAME = "license.json"; //$NON-NLS-1$
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The cached licence; every field may be null. Dates are ISO yyyy-MM-dd. */
    public static class LicenseData {
        public String licenseKey;
        public String machineId;
        public String tier;
        public String expiresAt;
        public String status;
        public String registeredAt;
        public String skippedUpdateVersion;
    }

    private LicenseCache() {}

    public static String getCacheDirPath() {
        return Paths.get(System.getProperty("user.home"), DIR_NAME).toString(); //$NON-NLS-1$
    }

    public static String getCacheFilePath() {
        return Paths.get(getCacheDirPath(), FILE_NAME).toString();
    }

    /** The cached licence, or null when there is none or it cannot be read. */
    public static LicenseData read() {
        Path file = Paths.get(getCacheFilePath());
        if (!Files.isRegularFile(file)) return null;
        try {
            return GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), LicenseData.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the whole record, through a temporary file so a reader never sees half of it. */
    public static void write(LicenseData data) throws IOException {
        Path dir = Paths.get(getCacheDirPath());
        Files.createDirectories(dir);
        Path tmp = dir.resolve(FILE_NAME + ".tmp"); //$NON-NLS-1$
        Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
        Files.move(tmp, dir.resolve(FILE_NAME), StandardCopyOption.REPLACE_EXISTING);
    }
}
