/*
 * Stores journey media as one checksummed file per item under the no-backup "journey-media"
 * directory, with one subdirectory per owner. Changes run through withLock, which serializes on a
 * per-directory monitor inside the process and an exclusive lock on that directory's .lock file;
 * purgeRun and the cleanup task expect to run inside it. encodeRecord writes a fixed field
 * sequence, a length-prefixed payload and a trailing SHA-256 digest, and readJourney reverses that
 * while checking size, digest, format marker, owner, key and media signature. Each path check uses
 * NOFOLLOW_LINKS, so symbolic links fail it.
 */
package app.journey;

import app.achievements.AppSupport;
import app.backup.AppUtils;
import app.coach.MediaImportHandler;
import app.codec.JourneyCleanupTask;
import app.intercom.CallbackDispatcher;
import app.plan.LongKeyExtractor;
import app.run.dao.PermissionChecker;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

public final class JourneyStore {
    /**
     * Keyed by the directory's path string; this class adds entries and never removes them.
     */
    public static final ConcurrentHashMap<String, Object> OWNER_LOCKS = new ConcurrentHashMap<>();
    public final Path root;
    public final MediaImportHandler mediaImportHandler;
    public final JourneyCache store;

    @SneakyThrows
    public JourneyStore(Context context) {
        Path canonical = new File(context.getNoBackupFilesDir(), "journey-media").toPath().toAbsolutePath().normalize();
        this.root = canonical;
        this.mediaImportHandler = new MediaImportHandler(20);
        // An existing entry must already be a real directory, and it is checked again after
        // creation, so a file or link in its place makes construction throw.
        if (Files.exists(canonical, LinkOption.NOFOLLOW_LINKS)) requireDirectory(canonical);
        Files.createDirectories(canonical);
        requireDirectory(canonical);
        this.store = new JourneyCache(context);
    }

    @SneakyThrows
    public final Path ownerDirectory(String sessionId) {
        // Only owners accepted by isGuestOrLocalUser get a directory; "guest:local" maps to
        // "guest", any other owner to "u_" plus the parsed user id.
        if (!AppSupport.isGuestOrLocalUser(sessionId)) throw new IllegalArgumentException("invalid_journey_owner");
        Path canonical = root;
        requireDirectory(canonical);
        Path owner = canonical.resolve("guest:local".equals(sessionId) ? "guest" : "u_" + AppSupport.parseUserId(sessionId));
        if (Files.exists(owner, LinkOption.NOFOLLOW_LINKS)) requireDirectory(owner);
        Files.createDirectories(owner);
        requireDirectory(owner);
        return owner;
    }

    /**
     * Files whose name stem is not a UUID are skipped, but one unreadable or invalid record throws
     * and aborts the whole listing.
     */
    public static ArrayList<JourneyRecord> readAll(Path owner, String sessionId) throws IOException {
        ArrayList<JourneyRecord> output = new ArrayList<>();
        try (DirectoryStream<Path> directory = Files.newDirectoryStream(owner, "*.journeymedia")) {
            for (Path file : directory) {
                String name = file.getFileName().toString();
                // strip the ".journeymedia" suffix
                String mediaKey = name.substring(0, name.length() - 13);
                if (AppUtils.isUuid(mediaKey)) output.add(readJourney(file, sessionId, mediaKey, false));
            }
        }
        // Sorted descending by the key LongKeyExtractor(1) extracts, with ties ordered by
        // JourneyFunction(1).
        output.sort(Comparator.comparingLong(new LongKeyExtractor(1)).reversed().thenComparing(new JourneyFunction(1)));
        return output;
    }

    public final void runForOwner(String sessionId, PermissionChecker isDenied) throws IOException {
        // Proceeds only when isDenied returns true; the same checker is handed on to the cleanup
        // task.
        if (!isDenied.isDenied()) throw new IOException("stale_journey_owner");
        // The data lease is released in the finally even when the owner directory, the lock or the
        // task throws.
        if (!AppUtils.acquireDataLease()) throw new IOException("local_data_busy");
        try {
            Path owner = ownerDirectory(sessionId);
            withLock(owner, new JourneyCleanupTask(this, isDenied, owner, sessionId));
        } finally { AppUtils.releaseDataLease(); }
    }

    /** The owner's journey directory, as the run discard names it. */
    public final Path indexPath(String sessionId) {
        // Resolving the path also validates and creates the owner directory.
        return ownerDirectory(sessionId);
    }

    /** Runs one step on the owner's directory under its lock (withLock). */
    public final Object updateIndex(Path directory, JourneyTask action) {
        return withLock(directory, action);
    }

    /**
     * Discards the journey media of one run: writes the run's discard fence (so JourneyWriteTask
     * refuses late writes for it), then deletes every record bound to this run id and start time.
     * Call inside updateIndex. The number of records deleted.
     */
    public final Object purgeRun(Path directory, long runId, long startedAtMs, String sessionId) throws IOException {
        // With runId 7 and start 1000 the fence is "discarded-7-1000.fence"; CREATE_NEW runs only
        // when it is missing, so repeated purges reuse it.
        Path fence = discardedFence(directory, runId, startedAtMs);
        if (!Files.exists(fence, LinkOption.NOFOLLOW_LINKS)) {
            Files.write(fence, new byte[0], StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        }
        // Also runs when the fence already existed, so a directory or link with that name aborts
        // the purge before anything is deleted.
        requireRegularFile(fence);
        int deleted = 0;
        // Every record is decoded in full first, so one corrupt record aborts the purge partway,
        // after the fence is written.
        for (JourneyRecord record : readAll(directory, sessionId)) {
            // capturedAt holds the run id and relativeHeight the run's start time.
            if (record.capturedAt == runId && record.relativeHeight == startedAtMs) {
                Files.deleteIfExists(journeyFile(directory, record.key));
                deleted++;
            }
        }
        return deleted;
    }

    /**
     * Runs action with the owner directory held both by this process's monitor and by a file lock,
     * and returns whatever action returns.
     */
    @SneakyThrows
    public final Object withLock(Path directory, JourneyTask action) {
        // One monitor per directory within the process, plus a file lock across processes.
        synchronized (JourneyStore.OWNER_LOCKS.computeIfAbsent(directory.toString(), new JourneyFunction(2))) {
            requireDirectory(root);
            requireDirectory(directory);
            Path lock = directory.resolve(".lock");
            if (Files.exists(lock, LinkOption.NOFOLLOW_LINKS)) requireRegularFile(lock);
            // The lock file is created if missing; lock() blocks until exclusive, and
            // try-with-resources releases it whether action returns or throws.
            try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS); FileLock ignored = channel.lock()) {
                // Checked again once the lock is held, since the directory could have changed
                // while this thread waited.
                requireDirectory(directory);
                return action.run();
            }
        }
    }

    /**
     * Payload must be 4 bytes to 32 MiB. A JPEG must be at most 12 MiB, start FF D8 and end FF D9;
     * otherwise the type must be "video/mp4" with "ftyp" at offsets 4 to 7 and at least 12 bytes,
     * so any other MIME type fails.
     */
    public static void validateMedia(CallbackDispatcher resource) throws IOException {
        byte[] bytes = (byte[]) resource.target;
        if (bytes == null || bytes.length < 4 || bytes.length > 33_554_432) throw new IOException("invalid_journey_bytes");
        String mimeType = (String) resource.payload;
        if ("image/jpeg".equals(mimeType)) {
            int length = bytes.length;
            if (length > 12_582_912 || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8 || (bytes[length - 2] & 0xff) != 0xff || (bytes[length - 1] & 0xff) != 0xd9) throw new IOException("invalid_journey_jpeg");
        } else if (!"video/mp4".equals(mimeType) || bytes.length < 12 || bytes[4] != 'f' || bytes[5] != 't' || bytes[6] != 'y' || bytes[7] != 'p') throw new IOException("invalid_journey_mp4");
    }

    public static byte[] encodeRecord(JourneyRecord data) throws IOException {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); DataOutputStream output = new DataOutputStream(bytes)) {
            // Format marker and version 1; readJourney rejects any record whose first two ints
            // differ.
            output.writeInt(1397378372);
            output.writeInt(1);
            output.writeUTF(data.key);
            output.writeUTF(data.ownerNamespace);
            output.writeLong(data.capturedAt);
            output.writeLong(data.relativeHeight);
            output.writeUTF(data.sessionId);
            output.writeUTF(data.gestureId);
            output.writeLong(data.sensorCounter);
            output.writeLong(data.recordedAt);
            output.writeLong(data.captureSequence);
            output.writeUTF(data.relativeWidth);
            output.writeLong(data.legacySequence);
            Double hardwareAccelerated = data.mediaSequence;
            Double mediaIdSequence = data.selectedSequence;
            // The location block, two doubles and a float, is present only when both coordinates
            // are non-null, as the flag read back on decoding says.
            boolean locationKey = hardwareAccelerated != null && mediaIdSequence != null;
            output.writeBoolean(locationKey);
            if (hardwareAccelerated != null && mediaIdSequence != null) {
                output.writeDouble(hardwareAccelerated);
                output.writeDouble(mediaIdSequence);
                output.writeFloat(data.mediaId);
            }
            output.writeInt(data.bytes.length);
            output.write(data.bytes);
            // Closing flushes the data stream so toByteArray sees every field.
            output.close();
            byte[] plaintext = bytes.toByteArray();
            // Plaintext plus the 32-byte digest must fit 33,558,528 bytes, the same cap
            // readJourney applies to the file size.
            if (plaintext.length + 32 > 33_558_528) throw new IOException("journey_record_size");
            // the record ends with a SHA-256 checksum of everything before it
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(plaintext);
                // The digest is appended to the same buffer, so the returned bytes are the
                // plaintext followed by 32 digest bytes.
                bytes.write(digest);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            return bytes.toByteArray();
        }
    }

    public static JourneyRecord readJourney(Path file, String sessionId, String mediaKey, boolean snapshot) throws IOException {
        requireRegularFile(file);
        long size = Files.size(file);
        // Files under 100 bytes or over 33,558,528 bytes are rejected before any reading.
        if (size < 100 || size > 33_558_528) throw new IOException("journey_record_size");
        byte[] encoded;
        try (InputStream input = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS); ByteArrayOutputStream collection = new ByteArrayOutputStream((int) size)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Caps growth in case the file is appended to during the read; the length check
                // below catches any other change in size.
                if (collection.size() + read > 33_558_528) throw new IOException("journey_record_size");
                collection.write(buffer, 0, read);
            }
            encoded = collection.toByteArray();
        }
        if (encoded.length != size) throw new IOException("journey_record_changed");
        // The last 32 bytes are the stored digest and everything before them is hashed.
        byte[] plaintext = Arrays.copyOf(encoded, encoded.length - 32);
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(plaintext);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // MessageDigest.isEqual compares the whole array instead of stopping at the first
        // differing byte.
        if (!MessageDigest.isEqual(digest, Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length))) throw new IOException("journey_checksum");
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(plaintext))) {
            if (input.readInt() != 1397378372 || input.readInt() != 1) throw new IOException("journey_format");
            String recordedKey = input.readUTF();
            // Second string, the owner namespace in encodeRecord's order, must equal sessionId as
            // checked below.
            String recordedSession = input.readUTF();
            long capturedAt = input.readLong();
            long relativeWidth = input.readLong();
            String relativeHeight = input.readUTF();
            String recordedAt = input.readUTF();
            long sensorCounter = input.readLong();
            long captureSequence = input.readLong();
            long legacySequence = input.readLong();
            String mediaSequence = input.readUTF();
            long mediaId = input.readLong();
            Double hardwareAccelerated = null;
            Double mediaIdSequence = null;
            Float deviceWorkCounter = null;
            if (input.readBoolean()) {
                hardwareAccelerated = input.readDouble();
                mediaIdSequence = input.readDouble();
                deviceWorkCounter = input.readFloat();
            }
            int length = input.readInt();
            // The declared length must equal exactly the bytes left, so a record with trailing
            // data or a short payload fails.
            if (!sessionId.equals(recordedSession) || !mediaKey.equals(recordedKey) || length < 4 || length != input.available()) throw new IOException("journey_identity");
            byte[] bytes = new byte[length];
            input.readFully(bytes);
            CallbackDispatcher media = new CallbackDispatcher(mediaSequence, mediaId, bytes);
            validateMedia(media);
            try {
                // Metadata errors are rethrown as IOException, so callers handle every bad record
                // through one exception type.
                AppUtils.validateJourneyRecord(sessionId, capturedAt, relativeWidth, relativeHeight, recordedAt, sensorCounter, captureSequence, legacySequence, hardwareAccelerated, mediaIdSequence, deviceWorkCounter, mediaSequence, mediaId);
            } catch (IllegalArgumentException e) { throw new IOException("journey_metadata", e); }
            return new JourneyRecord(mediaKey, sessionId, capturedAt, relativeWidth, relativeHeight, recordedAt, sensorCounter, captureSequence, legacySequence, hardwareAccelerated, mediaIdSequence, deviceWorkCounter, media, snapshot);
        }
    }

    public static Path journeyFile(Path owner, String mediaKey) throws IOException {
        // Any key isUuid refuses throws before it can become part of a file name.
        if (!AppUtils.isUuid(mediaKey)) throw new IOException("invalid_journey_id");
        return owner.resolve(mediaKey + ".journeymedia");
    }

    /**
     * A missing ".epoch" marker means epoch 0; otherwise it must be a regular file of exactly 8
     * bytes holding a non-negative big-endian long.
     */
    public static long readEpoch(Path owner) throws IOException {
        Path marker = owner.resolve(".epoch");
        if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) return 0;
        requireRegularFile(marker);
        if (Files.size(marker) != 8) throw new IOException("invalid_journey_epoch");
        long epoch = ByteBuffer.wrap(Files.readAllBytes(marker)).getLong();
        if (epoch < 0) throw new IOException("invalid_journey_epoch");
        return epoch;
    }

    /**
     * For epoch 3 and marker 1200 this gives "discarded-3-1200.fence" inside owner.
     */
    public static Path discardedFence(Path owner, long epoch, long marker) {
        return owner.resolve("discarded-" + epoch + "-" + marker + ".fence");
    }

    /**
     * NOFOLLOW_LINKS makes a symbolic link fail even when it points at a regular file.
     */
    public static void requireRegularFile(Path file) throws IOException { if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("unsafe_journey_file"); }

    @SneakyThrows
    public static void requireDirectory(Path directory) { if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) throw new IOException("unsafe_journey_directory"); }
}
