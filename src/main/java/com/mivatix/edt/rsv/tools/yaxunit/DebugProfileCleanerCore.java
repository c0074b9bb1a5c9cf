/*
 * The debug profiles (dbg.pfl) that debug runs stage, one folder a product family in the plug-in's
 * state area: stage writes one, cleanup removes a family's, cleanupAll every family's (the
 * Activator calls it when launches end).
 */
package com.mivatix.edt.rsv.tools.yaxunit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;

public class DebugProfileCleanerCore {

    public DebugProfileCleanerCore() {
    }

    private static Path profiles() {
        return Platform.getStateLocation(FrameworkUtil.getBundle(DebugProfileCleanerCore.class)).toFile().toPath()
            .resolve("debug-profiles");
    }

    /** Stages the family's debug profile for a debug run on the infobase; returns its file. */
    public static Path stage(String family, String infobase) throws IOException {
        Path profile = profiles().resolve(family).resolve("dbg.pfl");
        Files.createDirectories(profile.getParent());
        Files.writeString(profile, "infobase=" + infobase + "\ndebugger=http\n", StandardCharsets.UTF_8);
        return profile;
    }

    public String cleanup(String family) {
        File folder = profiles().resolve(family).toFile();
        if (!folder.exists()) return "нет профиля отладки " + family;
        delete(folder);
        return "профиль отладки " + family + " удалён";
    }

    public List<String> cleanupAll() {
        List<String> removed = new ArrayList<>();
        File[] families = profiles().toFile().listFiles();
        for (File family : families == null ? new File[0] : families) {
            delete(family);
            removed.add(family.getName());
        }
        return removed;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) delete(child);
        file.delete();
    }
}
