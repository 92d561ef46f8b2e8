/*
 * Manages a per-owner temporary cache of journey media files under the app cache directory. Each
 * data file is paired with a small binary .info metadata file that holds the expiry, the size cap,
 * the source media keys and the run timing. createCacheFile reserves a name and writes its
 * metadata; writeBytes then fills the file once, refreshExpiry extends its life, and releaseFile
 * or cleanupStale deletes it. markRemoved writes a fence file per media key; the fence blocks new
 * reservations for that key and drops existing entries built from it. Each public operation
 * resolves the owner directory and then works under a lock object shared per directory path, so
 * calls for the same owner run one at a time within the process.
 */
package app.journey;

import android.content.Context;

import app.achievements.AppSupport;
import app.clock.ClockSource;
import app.backup.AppUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class JourneyCache {
    /**
     * Fixed first int of every .info file; readEntry rejects any metadata file that does not start
     * with it.
     */
    private static final int METADATA_MAGIC = 0x4A434831;
    /**
     * Per-owner limits checked in createCacheFile: at most 16 entries, 4 distinct source keys
     * each, 32 MiB per file, and 96 MiB summed over the reserved sizes (not on-disk sizes) of an
     * owner's entries.
     */
    private static final int MAX_FILES = 16;
    private static final int MAX_SHARED_KEYS = 4;
    private static final int MAX_FILE_BYTES = 32 * 1024 * 1024;
    private static final int MAX_OWNER_BYTES = 96 * 1024 * 1024;
    /**
     * Both retentions are 30 minutes; ACTIVE also bounds fence files and the share/clean video
     * files, while START is applied by refreshExpiry.
     */
    private static final long ACTIVE_RETENTION_MS = 30L * 60 * 1000;
    private static final long START_RETENTION_MS = 30L * 60 * 1000;
    private static final List<String> SUFFIXES = Arrays.asList(".jpg", ".mp4", ".source");
    // One lock object per owner directory.
    public static final ConcurrentHashMap<String, Object> entries = new ConcurrentHashMap<>();

    /**
     * Kept absolute and normalized so that resolveCacheName's parent comparison matches paths
     * built from it.
     */
    public final Path root;
    public final ClockSource clock;

    /**
     * Fails if the cache root exists as anything other than a real directory, a symlink included
     * since links are not followed; otherwise creates it. The IOException escapes unchecked
     * through sneakyThrow.
     */
    public JourneyCache(Context context) {
        this.root = new File(context.getCacheDir(), "journey").toPath().toAbsolutePath().normalize();
        this.clock = new ClockSource(19);
        try {
            if (Files.exists(this.root, LinkOption.NOFOLLOW_LINKS)) {
                requireDirectory(this.root);
            }
            // Checked again after creation so the result is confirmed to be a directory and not a
            // link.
            Files.createDirectories(this.root);
            requireDirectory(this.root);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reserves a new cache name for the owner and records its metadata without creating the data
     * file; the caller fills it later through writeBytes. Returns the path under the owner
     * directory.
     */
    public File createCacheFile(String userId, List<String> sourceMediaKeys, String suffix,
                                int maxBytes, long runId, long relativeEndNanos) {
        try {
            // runId and relativeEndNanos must be both zero or both positive; for example (5, 0)
            // and (-1, -1) are rejected.
            if ((runId > 0L) != (relativeEndNanos > 0L) || runId < 0L || relativeEndNanos < 0L) {
                throw new IOException("invalid_journey_cache_run");
            }
            if (!SUFFIXES.contains(suffix) || maxBytes <= 0 || maxBytes > MAX_FILE_BYTES) {
                throw new IOException("invalid_journey_cache");
            }
            ArrayList<String> keys = new ArrayList<>(sourceMediaKeys);
            // Up to four keys with no repeats: a HashSet smaller than the list means a duplicate.
            if (keys.size() > MAX_SHARED_KEYS || new HashSet<>(keys).size() != keys.size()) {
                throw new IOException("invalid_journey_cache_keys");
            }
            for (String key : keys) checkKey(key);
            Path dir = ownerDir(userId);
            synchronized (lockFor(dir)) {
                // Expired entries and fences are purged first, so they neither count against the
                // quota nor keep blocking a key whose fence has lapsed.
                cleanupStale(dir);
                for (String fullKey : keys) {
                    if (Files.exists(fenceFile(dir, fullKey), LinkOption.NOFOLLOW_LINKS)) {
                        throw new IOException("journey_media_removed");
                    }
                }
                ArrayList<CacheEntry> existing = listEntries(dir);
                long total = 0L;
                for (CacheEntry entry : existing) total += entry.size;
                // The quota adds each entry's reserved maximum. With 70 MiB already reserved, a 32
                // MiB request gives 102 MiB > 96 MiB and fails, as does any request once 16
                // entries exist.
                if (existing.size() >= MAX_FILES || total + maxBytes > MAX_OWNER_BYTES) {
                    throw new IOException("旅程临时空间已满，请稍后重试；已分享文件保留30分钟");
                }
                // A random UUID plus the suffix is exactly the name shape that readEntry and
                // resolveCacheName accept.
                String name = UUID.randomUUID() + suffix;
                long now = System.currentTimeMillis();
                // New entries start with indexedAtMs 0, so releaseFile may delete them at once
                // until refreshExpiry moves that time forward.
                CacheEntry entry = new CacheEntry(
                        name, now + ACTIVE_RETENTION_MS, 0L, maxBytes,
                        keys, runId, relativeEndNanos);
                writeEntry(dir, entry);
                return dir.resolve(name).toFile();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reports whether the file's metadata exists, parses and is unexpired. Any lookup or
     * validation failure, including a file outside the owner directory, gives false instead of
     * throwing.
     */
    public boolean isFresh(File file, String userId) {
        try {
            Path dir = ownerDir(userId);
            synchronized (lockFor(dir)) {
                CacheEntry entry = readEntry(dir, resolveCacheName(dir, file));
                return System.currentTimeMillis() <= entry.expiresAtMs;
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Once the data file exists with 1 to size bytes, sets both expiry and indexedAtMs to 30
     * minutes from now. The later indexedAtMs keeps releaseFile from deleting the entry until that
     * moment passes.
     */
    public void refreshExpiry(File file, String userId) throws IOException {
        Path dir = ownerDir(userId);
        synchronized (lockFor(dir)) {
            CacheEntry entry = readEntry(dir, resolveCacheName(dir, file));
            requireRegularFile(file.toPath());
            if (Files.size(file.toPath()) <= 0L
                    || Files.size(file.toPath()) > entry.size) {
                throw new IOException("journey_cache_size");
            }
            entry.expiresAtMs = entry.indexedAtMs = System.currentTimeMillis()
                    + START_RETENTION_MS;
            writeEntry(dir, entry);
        }
    }

    /**
     * With metadata present, deletes the file and its metadata only if indexedAtMs is not in the
     * future; an entry inside refreshExpiry's window is left for cleanupStale. Without metadata,
     * only a leftover regular data file is deleted. A null file is ignored.
     */
    public void releaseFile(File file, String userId) {
        if (file == null) return;
        try {
            Path dir = ownerDir(userId);
            synchronized (lockFor(dir)) {
                String name = resolveCacheName(dir, file);
                if (Files.exists(infoFile(dir, name), LinkOption.NOFOLLOW_LINKS)) {
                    CacheEntry entry = readEntry(dir, name);
                    if (entry.indexedAtMs <= System.currentTimeMillis()) removeEntry(dir, entry);
                    return;
                }
                Path path = dir.resolve(name);
                if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    requireRegularFile(path);
                    Files.delete(path);
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void writeBytes(String userId, File file, byte[] bytes) {
        try {
            Path dir = ownerDir(userId);
            synchronized (lockFor(dir)) {
                CacheEntry entry = readEntry(dir, resolveCacheName(dir, file));
                // Content must be non-empty and no larger than the size reserved in
                // createCacheFile.
                if (bytes.length == 0 || bytes.length > entry.size) {
                    throw new IOException("journey_cache_size");
                }
                Path path = dir.resolve(entry.fileName);
                // A link or directory at the path is refused here. An existing regular file makes
                // the CREATE_NEW write below fail, so each entry's content is written at most
                // once.
                if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    requireRegularFile(path);
                }
                // CREATE_NEW makes writing over an existing file fail instead of replacing it.
                Files.write(path, bytes, StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Fences a media key so createCacheFile refuses it for the next 30 minutes, then deletes every
     * entry that lists the key among its sources. An existing fence keeps its original deadline
     * rather than being extended.
     */
    public void markRemoved(String userId, String fullMediaKey) throws IOException {
        checkKey(fullMediaKey);
        Path dir = ownerDir(userId);
        synchronized (lockFor(dir)) {
            cleanupStale(dir);
            Path fence = fenceFile(dir, fullMediaKey);
            if (!Files.exists(fence, LinkOption.NOFOLLOW_LINKS)) {
                // The fence body is only the 8-byte deadline, which cleanupStale reads back and
                // compares with the current time.
                ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES)
                        .putLong(System.currentTimeMillis() + ACTIVE_RETENTION_MS);
                Files.write(fence, buffer.array(), StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            } else {
                requireRegularFile(fence);
            }
            for (CacheEntry entry : listEntries(dir)) {
                if (entry.sourceKeys.contains(fullMediaKey)) removeEntry(dir, entry);
            }
        }
    }

    /**
     * Gives one shared lock object per directory path string. computeIfAbsent with ValueMapper
     * kind 0 creates a fresh Object only the first time, so every instance of this class locks on
     * the same object for the same owner.
     */
    public static Object lockFor(Path dir) {
        return entries.computeIfAbsent(dir.toString(), new ValueMapper(0));
    }

    /**
     * Accepts only ids that AppSupport classifies as guest or local. 'guest:local' maps to the
     * guest directory and other ids to 'u_' plus the parsed id. A link or non-directory at that
     * path is rejected both before and after creation.
     */
    public Path ownerDir(String userId) throws IOException {
        if (!AppSupport.isGuestOrLocalUser(userId)) throw new IOException("invalid_journey_owner");
        requireDirectory(root);
        Path dir = root.resolve("guest:local".equals(userId)
                ? "guest" : "u_" + AppSupport.parseUserId(userId));
        if (Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) requireDirectory(dir);
        Files.createDirectories(dir);
        requireDirectory(dir);
        return dir;
    }

    /**
     * Works in two passes. The first deletes entries whose metadata expiry has passed. The second
     * removes fences past their stored deadline and share/clean video files last modified over 30
     * minutes ago, skipping other names. A fence that is not exactly 8 bytes aborts the whole
     * cleanup with an exception.
     */
    public void cleanupStale(Path dir) throws IOException {
        for (CacheEntry entry : listEntries(dir)) {
            if (System.currentTimeMillis() > entry.expiresAtMs) removeEntry(dir, entry);
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                boolean stale;
                if (name.startsWith("removed-")) {
                    requireRegularFile(path);
                    if (Files.size(path) != Long.BYTES) throw new IOException("invalid_journey_cache_fence");
                    stale = System.currentTimeMillis() > ByteBuffer.wrap(Files.readAllBytes(path)).getLong();
                } else if (name.startsWith("share-video-") || name.startsWith("clean-video-")) {
                    requireRegularFile(path);
                    stale = System.currentTimeMillis() - Files.getLastModifiedTime(
                            path, LinkOption.NOFOLLOW_LINKS).toMillis()
                            > ACTIVE_RETENTION_MS;
                } else {
                    continue;
                }
                if (stale) Files.delete(path);
            }
        }
    }

    /**
     * Builds an entry for each .info file. One invalid metadata file makes the whole listing
     * throw, which fails every caller that lists.
     */
    public static ArrayList<CacheEntry> listEntries(Path dir) throws IOException {
        ArrayList<CacheEntry> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.info")) {
            for (Path path : stream) {
                String fileName = path.getFileName().toString();
                // Dropping the five characters of '.info' gives the data file name, e.g.
                // 'x.mp4.info' becomes 'x.mp4'.
                result.add(readEntry(dir, fileName.substring(0, fileName.length() - 5)));
            }
        }
        return result;
    }

    /**
     * Checks that the name is a UUID plus an allowed suffix, then parses its metadata. The layout
     * is: int magic; longs for expiry, indexedAt, runId and relativeEndNanos; int size; int key
     * count; then that many UTF key strings. Leftover bytes are an error, and the 1024-byte cap
     * bounds the read.
     */
    public static CacheEntry readEntry(Path dir, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || !AppUtils.isUuid(name.substring(0, dot)) || !SUFFIXES.contains(name.substring(dot))) {
            throw new IOException("invalid_journey_cache");
        }
        Path rawPath = infoFile(dir, name);
        requireRegularFile(rawPath);
        if (Files.size(rawPath) > 1024L) throw new IOException("journey_cache_metadata");
        try (DataInputStream input = new DataInputStream(Files.newInputStream(
                rawPath, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))) {
            if (input.readInt() != METADATA_MAGIC) {
                throw new IOException("journey_cache_metadata");
            }
            long expires = input.readLong();
            long indexed = input.readLong();
            long run = input.readLong();
            long query = input.readLong();
            int size = input.readInt();
            int count = input.readInt();
            // Rejects the same run/timing mismatch as createCacheFile, along with any size or key
            // count outside the limits.
            if (expires <= 0L || indexed < 0L || (run > 0L) != (query > 0L)
                    || run < 0L || query < 0L || size <= 0
                    || size > MAX_FILE_BYTES || count < 0 || count > MAX_SHARED_KEYS) {
                throw new IOException("journey_cache_metadata");
            }
            ArrayList<String> keys = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String key = input.readUTF();
                checkKey(key);
                keys.add(key);
            }
            if (input.available() != 0) throw new IOException("journey_cache_metadata");
            return new CacheEntry(name, expires, indexed, size, keys, run, query);
        }
    }

    /**
     * Writes the metadata to a uniquely named temp file opened with CREATE_NEW, then atomically
     * renames it over the .info file, so readers see either the old or the new content in full. On
     * any failure the temp file is deleted before rethrowing.
     */
    public static void writeEntry(Path dir, CacheEntry entry) throws IOException {
        Path temp = dir.resolve("info-" + UUID.randomUUID() + ".tmp");
        try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(
                temp, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS))) {
            output.writeInt(METADATA_MAGIC);
            output.writeLong(entry.expiresAtMs);
            output.writeLong(entry.indexedAtMs);
            output.writeLong(entry.runId);
            output.writeLong(entry.relativeEndNanos);
            output.writeInt(entry.size);
            output.writeInt(entry.sourceKeys.size());
            for (String key : entry.sourceKeys) output.writeUTF(key);
        } catch (Throwable e) {
            Files.deleteIfExists(temp);
            throw e;
        }
        try {
            Files.move(temp, infoFile(dir, entry.fileName), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable e) {
            Files.deleteIfExists(temp);
            throw e;
        }
        Files.deleteIfExists(temp);
    }

    /**
     * Deletes the data file if present, then the metadata; Files.delete throws if the .info file
     * is already gone.
     */
    public static void removeEntry(Path dir, CacheEntry entry) throws IOException {
        Path path = dir.resolve(entry.fileName);
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            requireRegularFile(path);
            Files.delete(path);
        }
        Files.delete(infoFile(dir, entry.fileName));
    }

    /**
     * Maps a caller's File back to a cache name. Its normalized parent must be exactly the owner
     * directory, so a '..' path into another owner fails, and its name must be a UUID plus an
     * allowed suffix.
     */
    public static String resolveCacheName(Path dir, File file) throws IOException {
        Path path = file.toPath().toAbsolutePath().normalize();
        if (!dir.equals(path.getParent())) throw new IOException("foreign_journey_cache");
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || !AppUtils.isUuid(name.substring(0, dot)) || !SUFFIXES.contains(name.substring(dot))) {
            throw new IOException("invalid_journey_cache");
        }
        return name;
    }

    /**
     * A valid key is 'media:' or 'photo:' followed by a UUID; null and other prefixes are
     * rejected. Taking the substring from index 6 works because both prefixes are six characters
     * long.
     */
    public static void checkKey(String key) throws IOException {
        if (key == null || (!key.startsWith("media:") || !AppUtils.isUuid(key.substring(6)))
                && (!key.startsWith("photo:") || !AppUtils.isUuid(key.substring(6)))) {
            throw new IOException("invalid_journey_cache_key");
        }
    }

    public static Path infoFile(Path dir, String name) { return dir.resolve(name + ".info"); }

    /**
     * Colons become dashes, so 'media:<uuid>' becomes 'removed-media-<uuid>.fence', matching the
     * 'removed-' prefix that cleanupStale scans for.
     */
    public static Path fenceFile(Path dir, String key) {
        return dir.resolve("removed-" + key.replace(':', '-') + ".fence");
    }

    /**
     * Unlike requireRegularFile, throws through sneakyThrow, so its IOException escapes even from
     * code that declares none.
     */
    public static void requireDirectory(Path path) {
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw sneakyThrow(new IOException("unsafe_journey_cache"));
        }
    }

    public static void requireRegularFile(Path path) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("unsafe_journey_cache");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
