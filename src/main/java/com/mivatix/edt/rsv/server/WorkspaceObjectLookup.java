/*
 * Answers metadata-object questions from the workspace's folder layout alone: a "Type.Name"
 * reference is parsed with MetadataTypeRegistry into a canonical type, an object name and the
 * type's folder, and a project carries the object when src/<folder>/<name> or <folder>/<name>
 * exists as a folder. The public lookups loop over the open projects of the workspace root and
 * share the same src-first, flat-second folder search. similarObjects hands the folder names of
 * projects lacking the object to NameSimilarity. Resource errors inside the folder helpers are
 * caught and count as absent or empty.
 */
package com.mivatix.edt.rsv.server;

import com.mivatix.edt.rsv.metadata.MetadataTypeRegistry;
import com.mivatix.edt.rsv.metadata.NameSimilarity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.Path;

/**
 * Answers the plugin's workspace questions from IProject state alone — no bridge.
 *
 * <p>A project carries its metadata objects as folders
 * {@code src/<FolderName>/<Name>/} (or {@code <FolderName>/<Name>/}), so existence is
 * decided here by looking at the filesystem.
 */
public final class WorkspaceObjectLookup {

    /** Cap on the number of matches {@link #objectsByMask} returns. */
    private static final int MASK_MATCH_CAP = 50;

    /**
     * Static helpers only; never instantiated.
     */
    private WorkspaceObjectLookup() {
    }

    /** A similarly named object: the owning project and the full type-dotted name. */
    public static final class Similar {
        /**
         * Name of a project that lacks the requested object but holds this similar one.
         */
        public final String project;
        /**
         * Built from the canonical type and a folder name, for example "Catalog.Goods".
         */
        public final String fqn;

        Similar(String project, String fqn) {
            this.project = project;
            this.fqn = fqn;
        }
    }

    /**
     * A parsed reference: the canonical type, the object name, and the registry folder name used
     * to build paths.
     */
    private static final class Parsed {
        final String type;
        final String name;
        final String folder;

        Parsed(String type, String name, String folder) {
            this.type = type;
            this.name = name;
            this.folder = folder;
        }
    }

    /** A type dot name as typed by the model, before any workspace resolution. */
    private static Parsed parse(String ref) {
        if (ref == null) {
            return null;
        }
        // Splits at the first dot: "Catalog.Goods" gives type "Catalog" and name "Goods".
        int dot = ref.indexOf('.');
        // A leading dot (".Goods") or a trailing one ("Catalog.") leaves no type or no name.
        if (dot <= 0 || dot == ref.length() - 1) {
            return null;
        }
        String type = MetadataTypeRegistry.canonicalType(ref.substring(0, dot));
        String name = ref.substring(dot + 1);
        int more = name.indexOf('.');
        if (more > 0) {
            // Further segments are dropped: "Catalog.Goods.Form.Item" resolves to the object
            // "Goods" that owns them.
            name = name.substring(0, more);
        }
        if (name.isEmpty()) {
            return null;
        }
        // A type the registry gives no folder for makes the whole reference unparsable, so every
        // public lookup treats it as unknown.
        String folder = MetadataTypeRegistry.getFolderName(type);
        if (folder == null || folder.isEmpty()) {
            return null;
        }
        return new Parsed(type, name, folder);
    }

    /** The object's folder, or null when the project does not carry it. */
    private static IFolder objectFolder(IProject project, String folderName, String objectName) {
        try {
            // The src/ layout is tried first; the flat layout is only a fallback when the src/
            // folder is missing.
            IFolder folder = project.getFolder(new Path("src/" + folderName + "/" + objectName));
            if (folder.exists()) {
                return folder;
            }
            IFolder flat = project.getFolder(new Path(folderName + "/" + objectName));
            return flat.exists() ? flat : null;
        } catch (Exception e) {
            // Any resource exception counts as "not carried", so callers see absence rather than
            // an error.
            return null;
        }
    }

    /** The projects carrying the object a type dot name names: a configuration before an
     *  extension. Empty when none carries it. */
    public static List<String> projectsWithObject(IWorkspace workspace, String objectFqn) {
        Parsed target = parse(objectFqn);
        if (target == null || workspace == null) {
            return Collections.emptyList();
        }
        List<String> configurations = new ArrayList<>();
        List<String> others = new ArrayList<>();
        // Closed projects are skipped because their resources cannot be read.
        for (IProject project : workspace.getRoot().getProjects()) {
            if (!project.isOpen()) {
                continue;
            }
            if (objectFolder(project, target.folder, target.name) == null) {
                continue;
            }
            // Projects of unknown or other kinds (extensions, external objects, unreadable
            // descriptions) all go to the second group.
            if ("configuration".equals(projectType(project))) {
                configurations.add(project.getName());
            } else {
                others.add(project.getName());
            }
        }
        List<String> result = new ArrayList<>(configurations);
        // Configurations first, others after, each group in workspace order: with extension E and
        // configuration C both carrying the object, the result is [C, E].
        result.addAll(others);
        return result;
    }

    /** The objects, across the whole workspace, whose name matches {@code mask}.
     *
     * <p>Narrowed by {@code metadataType} unless it is empty or {@code ALL}; at most
     * {@link #MASK_MATCH_CAP} matches are returned. Empty on an empty mask.
     */
    public static List<Match> objectsByMask(IWorkspace workspace, String mask, String metadataType) {
        List<Match> result = new ArrayList<>();
        if (workspace == null || mask == null || mask.isEmpty()) {
            return result;
        }
        // A null typeFilter means every registry type is scanned; "all" in any case also means no
        // filter.
        String typeFilter = metadataType == null || metadataType.isEmpty()
                || "ALL".equalsIgnoreCase(metadataType)
                ? null : MetadataTypeRegistry.canonicalType(metadataType);
        for (IProject project : workspace.getRoot().getProjects()) {
            if (!project.isOpen()) {
                continue;
            }
            // Results follow project order, then registry order, then folder member order.
            for (MetadataTypeRegistry.TypeEntry e : MetadataTypeRegistry.getAll()) {
                if (typeFilter != null && !typeFilter.equals(e.name)) {
                    continue;
                }
                // Types with no folder cannot hold objects on disk, so they are skipped.
                if (e.folderName == null || e.folderName.isEmpty()) {
                    continue;
                }
                // Each object is a folder of its own, so the folder IS the entry.
                for (String name : childFolderNames(project, e.folderName)) {
                    if (!nameMatchesMask(name, mask)) {
                        continue;
                    }
                    result.add(new Match(project.getName(), e.name + "." + name));
                    if (result.size() >= MASK_MATCH_CAP) {
                        // The cap ends the whole scan at once, so once 50 matches are collected no
                        // later type or project is examined.
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /** {@code *} is "any sequence of characters"; any other character is literal and
     *  case-insensitive. A mask with no {@code *} is a plain substring match, so
     *  {@code НоваяОбработка} finds {@code ГлавнаяНоваяОбработкаЗаказов}. */
    public static boolean nameMatchesMask(String name, String mask) {
        if (name == null || mask == null) {
            return false;
        }
        // Both sides are lowered so the comparison ignores case.
        String n = name.toLowerCase();
        String m = mask.toLowerCase();
        if (m.indexOf('*') < 0) {
            // Without '*' any substring matches, unlike the star form below, which must cover the
            // whole name.
            return n.contains(m);
        }
        // The -1 limit keeps trailing empty parts: "order*" gives ["order", ""], and the regex
        // becomes the quoted "order" plus ".*", so it matches names that start with "order".
        String[] parts = m.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            // Pattern.quote keeps '.', '(' and other regex characters in the mask literal.
            regex.append(Pattern.quote(parts[i]));
        }
        // matches() anchors both ends, so "*Report" only accepts names ending in "report".
        return n.matches(regex.toString());
    }

    /** The child folder names of a type folder, without a bridge call. */
    private static List<String> childFolderNames(IProject project, String typeFolder) {
        List<String> names = new ArrayList<>();
        try {
            // Same src-first, flat-fallback search as objectFolder, but at the level of the type
            // folder.
            IFolder folder = project.getFolder(new org.eclipse.core.runtime.Path("src/" + typeFolder));
            if (!folder.exists()) {
                folder = project.getFolder(new org.eclipse.core.runtime.Path(typeFolder));
            }
            if (!folder.exists()) {
                return names;
            }
            for (IResource member : folder.members()) {
                // Only folders are objects; plain files in the type folder are ignored.
                if (member instanceof IFolder) {
                    names.add(member.getName());
                }
            }
        } catch (Exception ignored) {
            // an unreadable folder contributes no names
        }
        return names;
    }

    /** A reported object: the project carrying it and the object's full type dot name. */
    public static final class Match {
        public final String project;
        public final String fqn;

        Match(String project, String fqn) {
            this.project = project;
            this.fqn = fqn;
        }
    }

    /** External object kinds: the type name and the folder holding its objects. */
    private static final String[][] EXTERNAL_KINDS = {
            {"ExternalDataProcessor", "ExternalDataProcessors"},
            {"ExternalReport", "ExternalReports"},
    };

    /**
     * Enumerates the external data processors / reports a project carries, straight from
     * its filesystem: a project holds them as {@code src/ExternalDataProcessors/<Name>/}
     * and {@code src/ExternalReports/<Name>/} (or the same folders without {@code src/}).
     */
    public static List<ExternalObject> externalObjectsOf(IProject project) {
        // Empty for a null or closed project.
        List<ExternalObject> result = new ArrayList<>();
        if (project == null || !project.isOpen()) {
            return result;
        }
        for (String[] kind : EXTERNAL_KINDS) {
            // Each kind is tried on its own, so an unreadable ExternalReports folder does not hide
            // the data processors already collected.
            try {
                IFolder folder = project.getFolder(new Path("src/" + kind[1]));
                if (!folder.exists()) {
                    folder = project.getFolder(new Path(kind[1]));
                }
                if (!folder.exists()) {
                    continue;
                }
                for (IResource member : folder.members()) {
                    if (member instanceof IFolder) {
                        // The folder name becomes the object name, and the kind supplies the type.
                        result.add(new ExternalObject(member.getName(), kind[0]));
                    }
                }
            } catch (Exception ignored) {
                // an unreadable folder contributes no objects
            }
        }
        return result;
    }

    /** True when the name splits into a known metadata type and an object name. */
    public static boolean isParsableObjectName(String objectFqn) {
        // Needs a known type with a folder and a name part; the object need not exist in any
        // project.
        return parse(objectFqn) != null;
    }

    /** For the projects that lack the object a type dot name names: the similar names a
     *  developer would have typed instead. */
    public static List<Similar> similarObjects(IWorkspace workspace, String objectFqn) {
        Parsed target = parse(objectFqn);
        if (target == null || workspace == null) {
            return Collections.emptyList();
        }
        List<Similar> result = new ArrayList<>();
        for (IProject project : workspace.getRoot().getProjects()) {
            if (!project.isOpen()) {
                continue;
            }
            // Projects that already carry the object contribute no suggestions.
            if (objectFolder(project, target.folder, target.name) != null) {
                continue;
            }
            for (String name : nearNames(project, target.folder, target.name)) {
                // The suggestion uses the canonical type from parse, not the prefix as the caller
                // typed it.
                result.add(new Similar(project.getName(), target.type + "." + name));
            }
        }
        return result;
    }

    /** The object names closest to {@code name} that the project's folder holds. */
    private static List<String> nearNames(IProject project, String folderName, String name) {
        List<String> candidates = new ArrayList<>();
        try {
            IFolder folder = project.getFolder(new Path("src/" + folderName));
            if (!folder.exists()) {
                folder = project.getFolder(new Path(folderName));
            }
            if (!folder.exists()) {
                return Collections.emptyList();
            }
            for (IResource member : folder.members()) {
                if (member instanceof IFolder) {
                    candidates.add(member.getName());
                }
            }
        } catch (Exception e) {
            // A failure to list members yields no suggestions for this project.
            return Collections.emptyList();
        }
        // All folder names of the type go to NameSimilarity.closest with 3, and its ranking
        // decides which names come back.
        return NameSimilarity.closest(candidates, name, 3);
    }

    /** The project kind, read from its nature ids. Null when it can not be read or
     *  no known nature is present. */
    public static String projectType(IProject project) {
        try {
            // The first nature in declared order that matches any of the three suffixes decides
            // the kind; only the suffix is compared, so the prefix before the dot can be anything.
            for (String nature : project.getDescription().getNatureIds()) {
                if (nature.endsWith(".V8ConfigurationNature")) {
                    return "configuration";
                }
                if (nature.endsWith(".V8ExtensionNature")) {
                    return "extension";
                }
                if (nature.endsWith(".V8ExternalObjectsNature")) {
                    return "externalObjects";
                }
            }
        } catch (Exception ignored) {
            // an unreadable description leaves the type unknown
        }
        // Also reached when no nature matches.
        return null;
    }

    /** An external data processor or report a project carries. */
    public static final class ExternalObject {
        public final String name;
        /** "ExternalDataProcessor" or "ExternalReport". */
        public final String type;

        ExternalObject(String name, String type) {
            this.name = name;
            this.type = type;
        }

        /** The type-dotted name, as the plugin addresses every object. */
        public String fullName() {
            // For example "ExternalReport" and "Sales" give "ExternalReport.Sales".
            return type + "." + name;
        }
    }
}
