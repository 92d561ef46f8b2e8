/*
 * Keeps each roadbook as <uuid>.jalvenor in a per-user subdirectory, encoded as a binary body
 * followed by the SHA-256 of that body. Saving, deleting and corrupt-file handling first reject
 * work while AppUtils reports data busy. They then pass an operation to runGuarded, which holds a
 * data lease around runLocked. runLocked takes an in-process monitor shared per directory, then an
 * OS lock on .lock, and clears leftover write-<uuid>.tmp files before running the operation. Reads
 * go through readFileBytes, which caps size and refuses non-regular files.
 */
package app.jalvenor;

import app.backup.AppUtils;

import app.dispatch.RelayTask2;

import app.journey.ValueMapper;

import app.relay.Utils;

import app.relay.dispatch.TaggedTask;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

// Stores checksummed jalvenor files in a per-user directory.
public final class JalvenorStore {
    /**
     * Applied both to the path's size and again to the open channel's size.
     */
    private static final long MAX_JALVENOR_BYTES = 10L * 1024 * 1024;
    private static final long MAX_TOTAL_JALVENOR_BYTES = 256L * 1024 * 1024;
    private static final int MAX_JALVENOR_COUNT = 100;
    /**
     * Byte cap for the title; 80 code points of up to 4 UTF-8 bytes each come to 320.
     */
    private static final int MAX_STRING_BYTES = 320;

    /**
     * Monitors keyed by user directory path, so every store on one directory in this process
     * synchronizes on the same object.
     */
    public static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    public final Path directory;
    public final Path jalvenorDirectory;
    public final Object lock;

    public JalvenorStore(File directory, long userId)
    {
        try {
            Path base = directory.toPath().toAbsolutePath().normalize();
            this.directory = base;
            // Checked before createDirectories so nothing is created under an ancestor that exists
            // as a file or symlink.
            requireSafePath(base);
            Files.createDirectories(base);
            requireDirectory(base);
            Path root = base.resolve(userId > 0L ? Utils.concatLongString(userId, "u_") : "guest");
            this.jalvenorDirectory = root;
            if (Files.exists(root, LinkOption.NOFOLLOW_LINKS)) requireDirectory(root);
            Files.createDirectories(root);
            requireDirectory(root);
            // computeIfAbsent returns the existing entry for this root, which runLocked relies on
            // to exclude other instances.
            this.lock = locks.computeIfAbsent(root.toString(), new ValueMapper(13));
        } catch (IOException exc) {
            throw sneakyThrow(exc);
        }
    }

    /**
     * Needs a positive revision; the id and revision go to a RelayTask2 run under runGuarded.
     */
    public final void deleteJalvenor(long revision, String id) throws IOException {
        if (AppUtils.isDataBusy()) {
            throw new IOException("\u6b63\u5728\u5904\u7406\u672c\u673a\u6570\u636e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
        if (revision <= 0L) {
            throw new IllegalArgumentException("invalid_delete_revision");
        }
        runGuarded(new RelayTask2(this, id, revision, 7));
    }

    public final void processCorruptJalvenor(String id, String fingerprint) throws IOException {
        if (AppUtils.isDataBusy()) {
            throw new IOException("\u6b63\u5728\u5904\u7406\u672c\u673a\u6570\u636e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
        // Accepts exactly the 64 lowercase hex digits that fileFingerprint produces.
        if (fingerprint == null || !fingerprint.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid_corruption_fingerprint");
        }
        runGuarded(new TaggedTask(this, id, fingerprint, 15));
    }

    /**
     * The monitor is taken before the file lock because FileLock only excludes other processes. A
     * second overlapping lock requested from this JVM throws OverlappingFileLockException instead
     * of waiting.
     */
    public final Object runLocked(JalvenorOperation operation) {
        try {
            synchronized (this.lock) {
                requireSafePath(this.directory);
                requireDirectory(this.directory);
                requireDirectory(this.jalvenorDirectory);

                // Acquire a lock
                Path lockPath = this.jalvenorDirectory.resolve(".lock");
                // An existing .lock must be a regular file, and the open uses NOFOLLOW_LINKS so a
                // link is not followed.
                if (Files.exists(lockPath, LinkOption.NOFOLLOW_LINKS)) requireRegularFile(lockPath);
                try (FileChannel channel = FileChannel.open(
                        lockPath,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS)) {
                    try (FileLock fileLock = channel.lock()) {
                        // Rechecked once the locks are held, since the directories may have
                        // changed while waiting.
                        requireSafePath(this.directory);
                        requireDirectory(this.directory);
                        requireDirectory(this.jalvenorDirectory);
                        this.deleteTempFiles(); // Clean up partial temporaries
                        // The result is returned as-is for callers such as saveJalvenor to cast.
                        return operation.run();
                    }
                }
            }
        } catch (IOException exc) {
            throw sneakyThrow(exc);
        }
    }

    // Runs the operation only while no other local data work is in progress.
    public final Object runGuarded(JalvenorOperation operation) throws IOException {
        // The finally below is entered only once a lease is held, so a refused lease is never
        // released.
        if (!AppUtils.acquireDataLease()) {
            throw new IOException("\u6b63\u5728\u5904\u7406\u672c\u673a\u6570\u636e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
        try {
            return runLocked(operation);
        } finally {
            AppUtils.releaseDataLease();
        }
    }

    /**
     * Only files named as a canonical UUID plus ".jalvenor" are listed. The 101st file, or passing
     * 256 MiB in total, throws instead of truncating the list.
     */
    public final ArrayList<Path> listRoadbooks() throws IOException
    {
        ArrayList<Path> paths = new ArrayList<>();
        long total = 0L;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.jalvenorDirectory)) {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                // Names without the suffix or with a non-canonical stem, such as an uppercase
                // UUID, are skipped.
                if (!name.endsWith(".jalvenor")) continue;
                try {
                    Jalvenor.validateId(name.substring(0, name.length() - ".jalvenor".length()));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                // An oversized or non-regular entry throws, failing the whole listing rather than
                // skipping it.
                total += checkFileSize(path);
                paths.add(path);
                if (paths.size() > MAX_JALVENOR_COUNT || total > MAX_TOTAL_JALVENOR_BYTES) {
                    throw new IOException("jalvenor_storage_limit");
                }
            }
        }
        return paths;
    }

    /**
     * The library's entries, newest first: each roadbook read whole, or a damaged-entry placeholder
     * (with the file's time and fingerprint) when it can't be read. Runs under the directory lock.
     */
    public final ArrayList<JalvenorSummary> listSummaries() throws IOException {
        ArrayList<JalvenorSummary> entries = new ArrayList<>();
        for (Path path : listRoadbooks()) {
            String name = path.getFileName().toString();
            String id = name.substring(0, name.length() - ".jalvenor".length());
            try {
                entries.add(new JalvenorSummary(readJalvenor(path, id)));
            } catch (JalvenorException damaged) {
                entries.add(new JalvenorSummary(id, Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis(), fileFingerprint(path)));
            }
        }
        entries.sort((a, b) -> Long.compare(b.time, a.time));
        return entries;
    }

    // Runs under the directory lock.
    public final void deleteTempFiles() throws IOException
    {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.jalvenorDirectory)) {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                // Matches write-<id>.tmp; substring drops the 6-character prefix and 4-character
                // suffix before validating the id.
                if (!(name.startsWith("write-") && name.endsWith(".tmp"))) continue;
                try {
                    Jalvenor.validateId(name.substring(6, name.length() - 4));
                } catch (IllegalArgumentException ignored) {
                    continue; // Only temporaries named after a jalvenor id are removed
                }
                // A matching entry that is not a regular file throws, aborting the locked
                // operation.
                requireRegularFile(path);
                Files.delete(path);
            }
        }
    }

    public final Jalvenor saveJalvenor(Jalvenor jalvenor, long expectedRevision) throws IOException {
        if (AppUtils.isDataBusy()) {
            throw new IOException("\u6b63\u5728\u5904\u7406\u672c\u673a\u6570\u636e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
        // Zero is accepted here, unlike deleteJalvenor's revision; the operation's result is cast
        // to Jalvenor.
        if (expectedRevision < 0L) {
            throw new IllegalArgumentException("invalid_save");
        }
        return (Jalvenor) runGuarded(new RelayTask2(this, jalvenor, expectedRevision, 6));
    }

    public final Path pathForId(String id) throws IOException {
        try {
            Jalvenor.validateId(id);
        } catch (IllegalArgumentException exc) {
            throw new IOException("invalid_jalvenor_id", exc);
        }
        // A canonical UUID has no separators, so the path stays inside the jalvenor directory.
        return this.jalvenorDirectory.resolve(id.concat(".jalvenor"));
    }

    /**
     * Hashes the whole file, checksum trailer included, and writes it as lowercase hex, high
     * nibble first; e.g. byte 0xA3 becomes a3, so 32 digest bytes give 64 characters.
     */
    public static String fileFingerprint(Path path) throws IOException {
        byte[] data = readFileBytes(path);
        byte[] digest = sha256(data.length, data);
        StringBuilder builder = new StringBuilder(64);
        for (byte value : digest) {
            builder.append(Character.forDigit((value >>> 4) & 0x0F, 16));
            builder.append(Character.forDigit(value & 0x0F, 16));
        }
        return builder.toString();
    }

    /**
     * Body layout: magic and version ints, then id and title as length-prefixed UTF-8, then
     * revision, start and end longs. Width, height and stroke count follow, then each stroke as a
     * count of float x,y pairs. Last come a PNG length (-1 for none) and its bytes. Structural
     * faults become JalvenorException, while a missing file stays FileNotFoundException.
     */
    public static Jalvenor readJalvenor(Path path, String id) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) throw new FileNotFoundException("jalvenor_not_found");
        byte[] data = readFileBytes(path);
        // The 64-byte floor is checked before hashing, so data.length - 32 stays positive.
        if (data.length < 32 + 12 + 20) throw new JalvenorException("invalid_jalvenor_file_size");
        byte[] digest = sha256(data.length - 32, data);
        byte[] stored = new byte[32];
        System.arraycopy(data, data.length - 32, stored, 0, stored.length);
        if (!MessageDigest.isEqual(digest, stored)) throw new JalvenorException("corrupt_jalvenor_checksum");
        try (DataInputStream input = new DataInputStream(
                new ByteArrayInputStream(data, 0, data.length - 32))) {
            if (input.readInt() != 0x53535242 || input.readInt() != 1) throw new JalvenorException("unsupported_jalvenor_format");
            String actualId = readBoundedString(input, Jalvenor.MAX_ID_LENGTH);
            String title = readBoundedString(input, MAX_STRING_BYTES);
            long revision = input.readLong();
            long startTime = input.readLong();
            long endTime = input.readLong();
            int width = input.readInt();
            int height = input.readInt();
            int strokeCount = input.readInt();
            // The stored id must match the file name's, so a file copied under another name reads
            // as damaged. Revisions must be positive and strokes at most 128.
            if (!id.equals(actualId) || revision <= 0L || strokeCount < 0 || strokeCount > 128)
                throw new JalvenorException("invalid_jalvenor_metadata");
            ArrayList<List<DrawingPoint>> strokes = new ArrayList<>(strokeCount);
            int totalPoints = 0;
            for (int s = 0; s < strokeCount; s++) {
                int pointCount = input.readInt();
                // At most 10,000 points in all; subtracting avoids overflow, e.g. with 9,990
                // already read, a stroke of 11 fails since 11 > 10.
                if (pointCount <= 0 || pointCount > 10_000 - totalPoints)
                    throw new JalvenorException("invalid_jalvenor_points");
                totalPoints += pointCount;
                ArrayList<DrawingPoint> points = new ArrayList<>(pointCount);
                for (int p = 0; p < pointCount; p++) {
                    // Out-of-range coordinates throw IllegalArgumentException, which the catch
                    // below maps to invalid_jalvenor_document.
                    points.add(new DrawingPoint(input.readFloat(), input.readFloat()));
                }
                strokes.add(points);
            }
            int pngLength = input.readInt();
            // -1 means no photo; any other value must be 1 to 8 MiB and fit the remaining bytes,
            // so a bad header allocates nothing large.
            if (pngLength < -1 || pngLength == 0 || pngLength > Jalvenor.MAX_PNG_BYTES
                || pngLength > input.available()) {
                throw new JalvenorException("invalid_jalvenor_photo_length");
            }
            byte[] png = null;
            if (pngLength > 0) {
                png = new byte[pngLength];
                input.readFully(png);
            }
            if (input.available() != 0) throw new JalvenorException("unexpected_jalvenor_data");
            // The constructor repeats the field checks, including the PNG walk against width and
            // height.
            return new Jalvenor(actualId, title, revision, startTime, endTime, png, width, height, strokes);
        } catch (IllegalArgumentException | EOFException exc) {
            throw new JalvenorException("invalid_jalvenor_document", exc);
        }
    }

    /**
     * Walks up to the root. An existing component that is not a directory when links are not
     * followed, such as a file or symlink, fails, while missing components pass.
     */
    public static void requireSafePath(Path path) {
        try {
            for (Path current = path; current != null; current = current.getParent()) {
                if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("unsafe_jalvenor_directory");
                }
            }
        } catch (IOException exc) {
            throw sneakyThrow(exc);
        }
    }

    public static void requireDirectory(Path path) {
        try {
            if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("unsafe_jalvenor_directory");
            }
        } catch (IOException exc) {
            throw sneakyThrow(exc);
        }
    }

    public static void requireRegularFile(Path path) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("unsafe_jalvenor_file");
    }

    /**
     * Hashes only the first length bytes so readJalvenor can skip the trailer without copying;
     * Java platforms must provide SHA-256.
     */
    public static byte[] sha256(int length, byte[] value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(value, 0, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException invalid) {
            throw new AssertionError(invalid);
        }
    }

    public static long checkFileSize(Path path) throws IOException {
        requireRegularFile(path);
        long size = Files.size(path);
        if (size < 0L || size > MAX_JALVENOR_BYTES) throw new IOException("invalid_jalvenor_file_size");
        return size;
    }

    /**
     * Sizes the buffer from the open channel and fails if the file ends before the buffer fills.
     * It also fails if one more byte is readable afterwards, meaning the file grew during the
     * read.
     */
    public static byte[] readFileBytes(Path path) throws IOException {
        checkFileSize(path);
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            long claimed = channel.size();
            if (claimed < 0L || claimed > MAX_JALVENOR_BYTES) throw new IOException("invalid_jalvenor_file_size");
            // The int cast cannot overflow because claimed is at most 10 MiB.
            byte[] data = new byte[(int) claimed];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            while (buffer.hasRemaining()) {
                int read = channel.read(buffer);
                if (read < 0) throw new IOException("truncated_jalvenor");
            }
            if (channel.read(ByteBuffer.allocate(1)) != -1) throw new IOException("jalvenor_changed_during_read");
            return data;
        }
    }

    /**
     * Zero, oversized or beyond-input lengths fail before allocating; decoding reports malformed
     * or unmappable bytes instead of substituting replacement characters.
     */
    public static String readBoundedString(DataInputStream input, int maxBytes) throws IOException {
        int length = input.readInt();
        if (length <= 0 || length > maxBytes || length > input.available()) {
            throw new JalvenorException("invalid_jalvenor_string_length");
        }
        byte[] value = new byte[length];
        input.readFully(value);
        try {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            CodingErrorAction action = CodingErrorAction.REPORT;
            return decoder
                .onMalformedInput(action)
                .onUnmappableCharacter(action)
                .decode(ByteBuffer.wrap(value)).toString();
        } catch (CharacterCodingException invalid) {
            throw new JalvenorException("invalid_jalvenor_text", invalid);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
