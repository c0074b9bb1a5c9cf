/*
 * Keeps a JSON file under the user's home directory that lists each running server process with
 * its pid, port and workspace, so one process can find the others. Every operation goes through
 * mutate. It locks the file, reads and parses the list, lets a callback edit the list in memory,
 * then writes the whole list back, so even reads rewrite the file. register and unregister add or
 * drop this process's own entry. readOthersAlive prunes entries whose process has exited before it
 * returns the rest.
 */
package com.mivatix.edt.rsv.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public final class InstanceRegistry {

    private static final ILog LOG = Platform.getLog(InstanceRegistry.class);
    private static final Gson GSON = new Gson();

    private InstanceRegistry() {
    }

    /**
     * Snapshot of another process's entry; workspace is an empty string when the entry has none.
     */
    public static final class Instance {
        public final long pid;
        public final int port;
        public final String workspace;

        Instance(long pid, int port, String workspace) {
            this.pid = pid;
            this.port = port;
            this.workspace = workspace;
        }
    }

    private static Path registryFile() {
        return Paths.get(System.getProperty("user.home"), ".edt-rsv", "instances.json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Any entry with this pid or this port is dropped first, so afterwards this process has
     * exactly one entry and no stale entry claims the same port; a null workspace is stored as an
     * empty string.
     */
    public static void register(int port, String workspace) {
        long pid = ProcessHandle.current().pid();
        mutate(entries -> {
            entries.removeIf(e -> readPid(e) == pid || readPort(e) == port);
            JsonObject entry = new JsonObject();
            entry.addProperty("pid", pid); //$NON-NLS-1$
            entry.addProperty("port", port); //$NON-NLS-1$
            entry.addProperty("workspace", workspace == null ? "" : workspace); //$NON-NLS-1$ //$NON-NLS-2$
            entry.addProperty("startedAt", OffsetDateTime.now().toString()); //$NON-NLS-1$
            entries.add(entry);
        });
    }

    /**
     * Only this process's entries are removed; other processes' entries stay, even dead ones.
     */
    public static void unregister() {
        long pid = ProcessHandle.current().pid();
        mutate(entries -> entries.removeIf(e -> readPid(e) == pid));
    }

    /**
     * Because it runs inside mutate, dead entries are removed from the file, not just skipped.
     */
    public static List<Instance> readOthersAlive() {
        long pid = ProcessHandle.current().pid();
        List<Instance> result = new ArrayList<>();
        mutate(entries -> {
            // An entry without a readable pid reads as -1, which pidAlive treats as dead, so such
            // entries are pruned here.
            entries.removeIf(e -> !pidAlive(readPid(e)));
            for (JsonObject e : entries) {
                long instancePid = readPid(e);
                int instancePort = readPort(e);
                // Entries with a missing or unreadable port read as -1 and are left out by the
                // port > 0 test, though they stay in the file.
                if (instancePid != pid && instancePort > 0) {
                    String workspacePath = e.has("workspace") ? e.get("workspace").getAsString() : ""; //$NON-NLS-1$ //$NON-NLS-2$
                    result.add(new Instance(instancePid, instancePort, workspacePath));
                }
            }
        });
        // The result is filled inside the callback; if mutate fails and only logs, an empty list
        // comes back instead of an exception.
        return result;
    }

    private interface Mutator {
        void apply(List<JsonObject> entries);
    }

    /**
     * synchronized is needed as well as the file lock. FileLock guards against other processes,
     * but a second overlapping lock from the same JVM throws OverlappingFileLockException, so
     * callers in this process must take turns first.
     */
    private static synchronized void mutate(Mutator mutator) {
        try {
            Path file = registryFile();
            Files.createDirectories(file.getParent());
            try (FileChannel channel = FileChannel.open(file,
                    StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
                    FileLock lock = channel.lock()) {
                // A new, empty file gives a zero-length buffer and so an empty entry list.
                byte[] buffer = new byte[(int) Math.min(channel.size(), 1024 * 1024)];
                ByteBuffer readBuffer = ByteBuffer.wrap(buffer);
                channel.position(0);
                // read may return fewer bytes than requested, so it loops until the buffer is full
                // or the channel reports end of file.
                while (readBuffer.hasRemaining() && channel.read(readBuffer) > 0) {
                }

                // If the text is not valid JSON, parseInstances yields an empty list, so the
                // rewrite below replaces an unreadable file with only what the mutator adds.
                List<JsonObject> entries = parseInstances(new String(buffer, StandardCharsets.UTF_8));
                mutator.apply(entries);

                JsonObject root = new JsonObject();
                JsonArray array = new JsonArray();
                for (JsonObject entry : entries) {
                    array.add(entry);
                }
                root.add("instances", array); //$NON-NLS-1$
                byte[] data = GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
                channel.position(0);
                // Truncating before the write drops the old content; the new JSON can be shorter,
                // and leftover bytes would otherwise follow it.
                channel.truncate(0);
                ByteBuffer writeBuffer = ByteBuffer.wrap(data);
                while (writeBuffer.hasRemaining()) {
                    channel.write(writeBuffer);
                }
                // Pushes the content to storage before the lock is released at the end of the try
                // block; metadata is not forced.
                channel.force(false);
            }
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure is only logged as a warning, so registry trouble never
            // propagates to callers.
            LOG.log(new Status(IStatus.WARNING, "com.mivatix.edt.rsv.server", //$NON-NLS-1$
                    "Instance registry unavailable: " + e.getMessage())); //$NON-NLS-1$
        }
    }

    /**
     * Expects {"instances": [...]}. Array elements that are not objects are skipped. Empty, blank
     * or unparseable text, or a root that is not an object, gives an empty list.
     */
    private static List<JsonObject> parseInstances(String json) {
        List<JsonObject> result = new ArrayList<>();
        try {
            if (json == null || json.trim().isEmpty()) {
                return result;
            }
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("instances") && root.get("instances").isJsonArray()) { //$NON-NLS-1$ //$NON-NLS-2$
                for (JsonElement element : root.getAsJsonArray("instances")) { //$NON-NLS-1$
                    if (element.isJsonObject()) {
                        result.add(element.getAsJsonObject());
                    }
                }
            }
        } catch (RuntimeException e) {
            return result;
        }
        return result;
    }

    /**
     * Returns -1 when pid is missing or not a number, which pidAlive rejects.
     */
    private static long readPid(JsonObject entry) {
        try {
            return entry.has("pid") ? entry.get("pid").getAsLong() : -1L; //$NON-NLS-1$ //$NON-NLS-2$
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    /**
     * Returns -1 when port is missing or not an int.
     */
    private static int readPort(JsonObject entry) {
        try {
            return entry.has("port") ? entry.get("port").getAsInt() : -1; //$NON-NLS-1$ //$NON-NLS-2$
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Non-positive pids, pids the OS does not know and lookup failures all count as not alive.
     */
    private static boolean pidAlive(long pid) {
        if (pid <= 0) {
            return false;
        }
        try {
            return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
