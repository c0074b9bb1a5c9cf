/*
 * STAND-IN for the host IDE's start-up (the 1C IDE is not available here). It does the host's
 * part and no more: boots Equinox in this process on a workspace folder, with every OSGi bundle of
 * the class path installed, opens the projects that lie in the workspace folder as the IDE shows
 * its workspace's projects, and starts the plug-in, so the framework itself calls its Activator.
 * main also starts the licence server stand-in first, opens the host's window with the plug-in's
 * screens when there is a display, and keeps running until stopped.
 */
package com.mivatix.edt.rsv.host;

import com.mivatix.edt.rsv.stubs.LicenseServerStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public final class HostLauncher {

    /** Symbolic name of the plug-in. */
    public static final String PLUGIN = "com.mivatix.edt.rsv.server";

    private HostLauncher() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: HostLauncher <workspace folder>");
            System.exit(2);
        }
        LicenseServerStandIn.start();
        Bundle plugin = boot(Paths.get(args[0]));
        if (System.getenv("DISPLAY") != null) {
            // with a display, the host's window and the plug-in's screens run on this thread
            for (Bundle b : plugin.getBundleContext().getBundles()) {
                if ("org.eclipse.ui.workbench".equals(b.getSymbolicName()) && b.getState() >= Bundle.RESOLVED
                        && b.getVersion().getQualifier().equals("standin")) {
                    b.loadClass("org.eclipse.ui.internal.standin.HostScreens").getMethod("open").invoke(null);
                }
            }
        }
        Thread.currentThread().join();
    }

    /** Boots the framework on the workspace and starts the plug-in; returns the plug-in's bundle. */
    public static Bundle boot(Path workspace) throws Exception {
        Files.createDirectories(workspace);
        Map<String, String> props = new HashMap<>();
        props.put("osgi.instance.area", workspace.toAbsolutePath().toUri().toString());
        props.put("osgi.configuration.area", Files.createTempDirectory("rsv-osgi-config").toUri().toString());
        props.put("eclipse.ignoreApp", "true");
        props.put("osgi.noShutdown", "true");
        props.put("eclipse.consoleLog", "true");
        props.put("eclipse.product", "com._1c.g5.v8.dt.platform.services.core.product");
        props.put("osgi.bundles", String.join(",", classPathBundles()));
        EclipseStarter.setInitialProperties(props);
        BundleContext context = EclipseStarter.startup(new String[0], null);
        for (Bundle b : context.getBundles()) {
            // the host's own bundles run as in the IDE
            if (b.getSymbolicName().startsWith("com._1c.")) b.start();
        }
        for (Bundle b : context.getBundles()) {
            if (PLUGIN.equals(b.getSymbolicName())) {
                openProjects(b, workspace);
                b.start();
                return b;
            }
        }
        throw new IllegalStateException(PLUGIN + " is not on the class path");
    }

    /**
     * Creates and opens a workspace project for every folder of the workspace that holds a
     * .project file. The workspace API is reached through the plug-in's bundle, since the
     * framework's classes are not this class path's copies.
     */
    public static void openProjects(Bundle plugin, Path workspace) throws Exception {
        Class<?> monitor = plugin.loadClass("org.eclipse.core.runtime.IProgressMonitor");
        Object ws = plugin.loadClass("org.eclipse.core.resources.ResourcesPlugin").getMethod("getWorkspace").invoke(null);
        Object root = ws.getClass().getMethod("getRoot").invoke(ws);
        try (var folders = Files.list(workspace)) {
            for (Path folder : (Iterable<Path>) folders::iterator) {
                if (!Files.isRegularFile(folder.resolve(".project"))) continue;
                Object project = root.getClass().getMethod("getProject", String.class)
                        .invoke(root, folder.getFileName().toString());
                if (!(Boolean) project.getClass().getMethod("exists").invoke(project)) {
                    project.getClass().getMethod("create", monitor).invoke(project, (Object) null);
                }
                project.getClass().getMethod("open", monitor).invoke(project, (Object) null);
            }
        }
    }

    /** osgi.bundles entries for the class path entries that carry an OSGi manifest. */
    private static List<String> classPathBundles() throws IOException {
        List<String> entries = new ArrayList<>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            String name = symbolicName(new File(path));
            if (name == null || name.equals("org.eclipse.osgi")) continue;
            String entry = "reference:" + new File(path).getAbsoluteFile().toURI();
            if (name.equals("org.apache.felix.scr")) {
                entry += "@1:start";
            } else if (name.equals("org.eclipse.core.runtime") || name.equals("org.eclipse.equinox.common")) {
                entry += "@start";
            }
            entries.add(entry);
        }
        return entries;
    }

    private static String symbolicName(File entry) throws IOException {
        Manifest manifest = null;
        if (entry.isDirectory()) {
            File mf = new File(entry, "META-INF/MANIFEST.MF");
            if (mf.isFile()) {
                try (InputStream in = Files.newInputStream(mf.toPath())) {
                    manifest = new Manifest(in);
                }
            }
        } else if (entry.isFile() && entry.getName().endsWith(".jar")) {
            try (JarFile jar = new JarFile(entry)) {
                manifest = jar.getManifest();
            }
        }
        String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
        return name == null ? null : name.split(";")[0].trim();
    }
}
