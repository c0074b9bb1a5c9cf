/*
 * git: the version history of the project, with JGit on the repository that holds the project's
 * folder. Operations: status (the project's changed and new files), log, diff (of a module or the
 * whole project against the last commit), commit (every change of the project, with a message),
 * snapshot (the current state of the project's files kept under a name, the files untouched),
 * restore (the project's files brought back to a snapshot, other files left as they are) and
 * merge (a branch or a snapshot into the current branch). Everything is limited to the project's
 * folder.
 */
package com.mivatix.edt.rsv.tools.git;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivatix.edt.rsv.tools.AbstractMcpTool;
import com.mivatix.edt.rsv.tools.AbstractMcpToolCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * A tool that opens the git repository containing the project's folder on each call, runs one
 * operation on it and closes the repository again. Results always start with success, operation
 * and the current branch, unless an error object is returned first.
 */
public class GitCore extends AbstractMcpTool {

    /**
     * Snapshots are refs in their own namespace, outside refs/heads and refs/tags, so they are
     * neither branches nor tags. For example, the name "before-fix" becomes the ref
     * refs/rsv-snapshots/before-fix.
     */
    private static final String SNAPSHOTS = "refs/rsv-snapshots/";

    @Override
    public String getName() {
        return "git";
    }

    @Override
    public String getDescription() {
        return "Журнал версий проекта (git): operation = status | log | diff (modulePath — один модуль) |"
            + " commit (message) | snapshot (name — снимок текущего состояния файлов проекта) |"
            + " restore (name — вернуть файлы проекта к снимку) | merge (ref — ветка или снимок).";
    }

    @Override
    public JsonObject getInputSchema() {
        // Each operation reads only its own fields: maxCount for log, modulePath for diff, message
        // for commit, name for snapshot and restore, and ref for merge.
        return JsonParser.parseString("{\"type\":\"object\",\"properties\":{" + AbstractMcpToolCore.PROJECT_PROPERTY + ","
            + "\"operation\":{\"type\":\"string\",\"enum\":[\"status\",\"log\",\"diff\",\"commit\",\"snapshot\",\"restore\",\"merge\"]},"
            + "\"message\":{\"type\":\"string\"},\"modulePath\":{\"type\":\"string\"},\"name\":{\"type\":\"string\"},"
            + "\"ref\":{\"type\":\"string\"},\"maxCount\":{\"type\":\"integer\"}},\"required\":[\"operation\"]}").getAsJsonObject();
    }

    @Override
    public JsonObject execute(JsonObject params) throws Exception {
        String projectName = AbstractMcpToolCore.arg(params, "projectName");
        IProject project = AbstractMcpToolCore.project(projectName);
        if (project == null) return AbstractMcpToolCore.projectError(projectName);
        File folder = project.getLocation().toFile();
        // findGitDir searches upward from the project's folder through its parents for a git
        // directory. If none is found, getGitDir stays null and the call returns an error without
        // opening anything.
        FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(folder);
        if (builder.getGitDir() == null) return makeError("Проект " + project.getName() + " не лежит в репозитории git.");
        String operation = AbstractMcpToolCore.arg(params, "operation");
        // setMustExist(true) makes build fail instead of creating a repository. The
        // try-with-resources closes Git and Repository on every return, including the early error
        // returns inside the branches.
        try (Repository repo = builder.setMustExist(true).build(); Git git = new Git(repo)) {
            // Both paths go through toRealPath so that links on either side do not break the
            // relativize call below.
            Path root = repo.getWorkTree().toPath().toRealPath();
            // prefix is the project folder relative to the work tree, with '/' separators as git
            // paths use. For example, work tree /w and project /w/apps/shop give "apps/shop"; a
            // project at the work tree root gives "".
            String prefix = root.relativize(folder.toPath().toRealPath()).toString().replace(File.separatorChar, '/');
            // The add commands need a non-empty pattern, so "." stands for the whole work tree
            // when the project is the root.
            String scope = prefix.isEmpty() ? "." : prefix;
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.addProperty("operation", operation);
            out.addProperty("branch", repo.getBranch());
            if ("status".equals(operation)) {
                // The inner call gets the JGit Status limited to the project; the outer overload
                // writes that status into out.
                status(status(git, prefix), prefix, out);
            } else if ("log".equals(operation)) {
                JsonArray commits = new JsonArray();
                // With no maxCount, at most 20 commits are listed, newest first.
                int max = params.has("maxCount") ? params.get("maxCount").getAsInt() : 20;
                // Log starts from HEAD, so a repository with no commit yet returns an empty
                // commits array instead of walking.
                if (repo.resolve("HEAD") != null) {
                    var log = git.log().setMaxCount(max);
                    // addPath keeps only commits that touch files under the project's folder.
                    if (!prefix.isEmpty()) log.addPath(prefix);
                    for (RevCommit c : log.call()) commits.add(describe(c));
                }
                out.add("commits", commits);
            } else if ("diff".equals(operation)) {
                String modulePath = AbstractMcpToolCore.arg(params, "modulePath");
                // modulePath is taken relative to the project's src folder. For example, prefix
                // "apps/shop" and modulePath "CommonModules/M/Module.bsl" give
                // "apps/shop/src/CommonModules/M/Module.bsl".
                String path = modulePath == null ? prefix : join(prefix, "src/" + modulePath);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                // HEAD^{tree} is the last commit's tree. Before the first commit it is null, the
                // diff runs against the empty tree, and every file shows as added.
                ObjectId head = repo.resolve("HEAD^{tree}");
                AbstractTreeIterator base = new EmptyTreeIterator();
                if (head != null) {
                    try (ObjectReader reader = repo.newObjectReader()) {
                        base = new CanonicalTreeParser(null, reader, head);
                    }
                }
                // The new side is the files on disk, not the index, so changes show whether they
                // are staged or not.
                git.diff().setOldTree(base).setNewTree(new FileTreeIterator(repo))
                    .setPathFilter(path.isEmpty() ? TreeFilter.ALL : PathFilter.create(path))
                    .setOutputStream(text).call();
                out.addProperty("diff", text.toString(StandardCharsets.UTF_8));
            } else if ("commit".equals(operation)) {
                String message = AbstractMcpToolCore.arg(params, "message");
                if (message == null || message.isEmpty()) return makeError("Для commit не указан обязательный параметр message.");
                // Stages new and modified files under the project. This plain add does not record
                // deletions of tracked files.
                git.add().addFilepattern(scope).call();
                // Update mode stages the removal of tracked files that are gone from disk, which
                // the add above leaves out.
                git.add().addFilepattern(scope).setUpdate(true).call();
                // Checked after staging, so a project with nothing changed gets an error instead
                // of an empty commit. The status is limited to the project's paths.
                if (status(git, prefix).getUncommittedChanges().isEmpty()) {
                    return makeError("Нечего фиксировать: файлы проекта не менялись с последней фиксации.");
                }
                out.add("commit", describe(git.commit().setMessage(message).call()));
            } else if ("snapshot".equals(operation)) {
                String name = snapshotName(params);
                // The full ref name is validated, so names with spaces, ~ ^ : ? * [ or backslash,
                // or with "..", are rejected before any object is written.
                if (!Repository.isValidRefName(SNAPSHOTS + name)) {
                    return makeError("Недопустимое имя снимка '" + name + "': без пробелов и символов ~^:?*[\\.");
                }
                // The commit is parented on HEAD but no branch points to it. HEAD, the index and
                // the files stay as they were.
                ObjectId id = snapshot(repo, prefix, "snapshot " + name);
                RefUpdate update = repo.updateRef(SNAPSHOTS + name);
                update.setNewObjectId(id);
                // forceUpdate moves the ref even when it already points to an unrelated commit, so
                // reusing a name replaces the older snapshot.
                update.forceUpdate();
                out.addProperty("snapshot", name);
                out.addProperty("id", id.abbreviate(10).name());
            } else if ("restore".equals(operation)) {
                String name = snapshotName(params);
                // Resolves to null when no snapshot of that name exists. The error then lists the
                // names that do exist.
                ObjectId id = repo.resolve(SNAPSHOTS + name);
                if (id == null) return makeError("Снимок '" + name + "' не найден. Снимки: " + snapshots(repo));
                restore(repo, repo.parseCommit(id).getTree(), prefix);
                if (repo.resolve("HEAD") != null) {
                    // the project's entries of the index as the last commit has them, as before the snapshot's changes
                    var reset = git.reset().setRef("HEAD");
                    if (!prefix.isEmpty()) reset.addPath(prefix);
                    reset.call();
                }
                out.addProperty("restored", name);
            } else if ("merge".equals(operation)) {
                String ref = AbstractMcpToolCore.arg(params, "ref");
                // An existing snapshot ref takes precedence over a branch or tag of the same name;
                // otherwise ref is resolved as any git revision. A missing ref leaves id null,
                // which leads to the error below.
                ObjectId id = ref == null ? null : repo.resolve(repo.exactRef(SNAPSHOTS + ref) != null ? SNAPSHOTS + ref : ref);
                if (id == null) return makeError("Ветка или снимок '" + ref + "' не найдены.");
                // Merges into the branch HEAD is on. The message is used if a merge commit is
                // made.
                MergeResult result = git.merge().include(id).setMessage("Слияние " + ref).call();
                out.addProperty("mergeStatus", result.getMergeStatus().toString());
                // This overwrites the earlier true, so a conflicting merge returns success false
                // with its status and conflicts, not an error object.
                out.addProperty("success", result.getMergeStatus().isSuccessful());
                // getConflicts is null when nothing conflicts. Its keys are paths relative to the
                // work tree, not the project.
                if (result.getConflicts() != null) {
                    JsonArray conflicts = new JsonArray();
                    result.getConflicts().keySet().forEach(conflicts::add);
                    out.add("conflicts", conflicts);
                }
            } else {
                return makeError("Неизвестная операция '" + operation + "'. Операции: status, log, diff, commit, snapshot, restore, merge.");
            }
            // Operations that may write files refresh the workspace so its resources match the
            // disk; status, log and diff only read.
            if (!"status".equals(operation) && !"log".equals(operation) && !"diff".equals(operation)) {
                project.refreshLocal(IResource.DEPTH_INFINITE, null);
            }
            return out;
        }
    }

    /**
     * addPath limits the status to the project's folder. An empty prefix means the whole work
     * tree.
     */
    private static Status status(Git git, String prefix) throws Exception {
        var command = git.status();
        if (!prefix.isEmpty()) command.addPath(prefix);
        return command.call();
    }

    /**
     * A commit over HEAD whose tree holds the project's folder as it stands on disk (changed, added
     * and untracked files; ignored ones aside) and every other file as HEAD has it, so a snapshot
     * of one project holds nothing of another's uncommitted work.
     */
    private static ObjectId snapshot(Repository repo, String prefix, String message) throws Exception {
        // Null in a repository without commits. In that case tree 0 is empty and the commit gets
        // no parent.
        ObjectId head = repo.resolve("HEAD");
        DirCache tree = DirCache.newInCore();
        DirCacheBuilder builder = tree.builder();
        // Tree positions matter: 0 is HEAD, 1 is the files on disk and 2 is the index. onDisk
        // reads positions 1 and 2.
        try (ObjectInserter inserter = repo.newObjectInserter(); TreeWalk walk = new TreeWalk(repo)) {
            if (head == null) walk.addTree(new EmptyTreeIterator());
            else walk.addTree(repo.parseCommit(head).getTree());
            walk.addTree(new FileTreeIterator(repo));
            walk.addTree(new DirCacheIterator(repo.readDirCache()));
            // Recursive, so the walk yields files rather than folders, and each path becomes one
            // DirCache entry.
            walk.setRecursive(true);
            while (walk.next()) {
                DirCacheEntry entry = new DirCacheEntry(walk.getPathString());
                // The added "/" keeps a sibling folder from matching. For example, prefix
                // "apps/shop" does not match "apps/shop2/x".
                if (!prefix.isEmpty() && !walk.getPathString().startsWith(prefix + "/")) {
                    // Raw mode 0 means HEAD has no such path, so a file outside the project that
                    // exists only on disk or in the index is left out.
                    if (walk.getRawMode(0) == 0) continue;
                    entry.setFileMode(walk.getFileMode(0));
                    entry.setObjectId(walk.getObjectId(0));
                } else if (onDisk(walk)) {
                    FileTreeIterator file = walk.getTree(1, FileTreeIterator.class);
                    entry.setFileMode(file.getEntryFileMode());
                    try (InputStream in = file.openEntryStream()) {
                        entry.setObjectId(inserter.insert(Constants.OBJ_BLOB, file.getEntryContentLength(), in));
                    }
                } else {
                    // A project path that is not on disk, or is ignored and untracked, has no
                    // entry in the snapshot, so its deletion is kept.
                    continue;
                }
                builder.add(entry);
            }
            builder.finish();
            CommitBuilder commit = new CommitBuilder();
            // writeTree stores the nested tree objects through the same inserter as the blobs.
            commit.setTreeId(tree.writeTree(inserter));
            if (head != null) commit.setParentId(head);
            PersonIdent author = new PersonIdent(repo);
            commit.setAuthor(author);
            commit.setCommitter(author);
            commit.setMessage(message);
            ObjectId id = inserter.insert(commit);
            // Flushing makes the blobs, trees and commit readable before execute points the
            // snapshot ref at the id.
            inserter.flush();
            return id;
        }
    }

    /** Writes the project's files as the snapshot holds them and deletes those it lacks; other files stay as they are. */
    private static void restore(Repository repo, RevTree snapshot, String prefix) throws Exception {
        try (TreeWalk walk = new TreeWalk(repo)) {
            // Same positions as in snapshot: 0 is the snapshot, 1 is disk and 2 is the index, as
            // onDisk expects.
            walk.addTree(snapshot);
            walk.addTree(new FileTreeIterator(repo));
            walk.addTree(new DirCacheIterator(repo.readDirCache()));
            walk.setRecursive(true);
            // The filter limits the walk to the project, so files elsewhere are never written or
            // deleted.
            if (!prefix.isEmpty()) walk.setFilter(PathFilter.create(prefix));
            while (walk.next()) {
                Path file = repo.getWorkTree().toPath().resolve(walk.getPathString());
                // The path is absent from the snapshot. It is deleted if it is tracked, or
                // untracked and not ignored. Ignored files stay.
                if (walk.getRawMode(0) == 0) {
                    if (onDisk(walk)) Files.delete(file);
                } else if (walk.getTree(1, FileTreeIterator.class) == null || !walk.idEqual(0, 1)) {
                    // Creates folders that were removed since the snapshot was taken.
                    Files.createDirectories(file.getParent());
                    Files.write(file, repo.open(walk.getObjectId(0)).getBytes());
                }
            }
        }
    }

    /** The walk's file is on disk and belongs to the project's state: tracked, or untracked and not ignored. */
    private static boolean onDisk(TreeWalk walk) throws IOException {
        FileTreeIterator file = walk.getTree(1, FileTreeIterator.class);
        // A tracked file counts even if ignore rules match it. For an untracked file, the ignore
        // rules decide.
        return file != null && (walk.getTree(2, DirCacheIterator.class) != null || !file.isEntryIgnored());
    }

    private static void status(Status status, String prefix, JsonObject out) {
        JsonObject files = new JsonObject();
        add(files, "modified", status.getModified(), prefix);
        add(files, "added", status.getAdded(), prefix);
        add(files, "changed", status.getChanged(), prefix);
        add(files, "removed", status.getRemoved(), prefix);
        add(files, "missing", status.getMissing(), prefix);
        add(files, "untracked", status.getUntracked(), prefix);
        add(files, "conflicting", status.getConflicting(), prefix);
        // Because the status was built with the project's path, clean describes only the project.
        out.addProperty("clean", status.isClean());
        out.add("files", files);
    }

    /** Paths relative to the project's folder. */
    private static void add(JsonObject files, String kind, Set<String> paths, String prefix) {
        // Empty categories are left out of files entirely.
        if (paths.isEmpty()) return;
        JsonArray list = new JsonArray();
        // The TreeSet sorts the paths. The substring drops the prefix and its slash; for example,
        // "apps/shop/src/a.bsl" with prefix "apps/shop" (length 9) gives substring(10) =
        // "src/a.bsl".
        for (String p : new TreeSet<>(paths)) list.add(prefix.isEmpty() ? p : p.substring(prefix.length() + 1));
        files.add(kind, list);
    }

    private static JsonObject describe(RevCommit c) {
        JsonObject item = new JsonObject();
        item.addProperty("id", c.abbreviate(10).name());
        // trim drops the trailing newline that commit messages usually end with.
        item.addProperty("message", c.getFullMessage().trim());
        item.addProperty("author", c.getAuthorIdent().getName());
        // Commit time is in seconds; it is printed as an ISO-8601 instant in UTC.
        item.addProperty("time", Instant.ofEpochSecond(c.getCommitTime()).toString());
        return item;
    }

    private static String join(String prefix, String path) {
        // For example, "" and "src/x" give "src/x"; "apps/shop" and "src/x" give
        // "apps/shop/src/x".
        return prefix.isEmpty() ? path : prefix + "/" + path;
    }

    private static String snapshotName(JsonObject params) {
        String name = AbstractMcpToolCore.arg(params, "name");
        // Missing or empty gives "latest" for both snapshot and restore, so restore with no name
        // brings back the last unnamed snapshot.
        return name == null || name.isEmpty() ? "latest" : name;
    }

    private static Set<String> snapshots(Repository repo) throws Exception {
        Set<String> names = new TreeSet<>();
        // Names come back sorted, without the refs/rsv-snapshots/ namespace.
        for (Ref ref : repo.getRefDatabase().getRefsByPrefix(SNAPSHOTS)) names.add(ref.getName().substring(SNAPSHOTS.length()));
        return names;
    }
}
