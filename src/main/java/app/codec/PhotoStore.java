/*
 * Stores run photos as checksummed record files in per-owner folders under the app's no-backup
 * files directory. addPhoto checks the run and location binding, reads the source file, re-encodes
 * it as a bounded JPEG and encodes a record with a SHA-256 trailer, then hands the write to a task
 * run under withLock. Reads, listing, deletion and run purges go through the same withLock, which
 * holds an in-process monitor from the shared LOCKS map plus an OS file lock on the owner folder's
 * ".lock" file. readRecord repeats the write-side checks on every load, so a stored record is
 * trusted no more than a new upload. Directory and file checks use NOFOLLOW_LINKS throughout, so
 * symbolic links are refused rather than followed.
 */
package app.codec;

import app.achievements.AppSupport;
import app.backup.AppUtils;
import app.journey.ValueMapper;
import app.relay.dispatch.TaggedTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;

import com.example.relay_apk.ui.CallbackAdapter;
import com.example.relay_apk.ui.DownsampleListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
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
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PhotoStore {
    private static final String MONTE_DIR_NAME = "run-photos";

    /**
     * Absolute, normalized root; every owner folder is resolved directly beneath it by ownerDir.
     */
    public final Path dir;
    public final CallbackAdapter sourceBudget;
    public final CallbackAdapter normalizedBudget;

    /**
     * getCanonicalFile resolves links in the no-backup path itself; the checks below then apply to
     * the final "run-photos" entry.
     */
    public PhotoStore(Context context) throws IOException {
        File file = new File(context.getNoBackupFilesDir().getCanonicalFile(), MONTE_DIR_NAME);
        CallbackAdapter sourceAdapter = new CallbackAdapter(7);
        CallbackAdapter normalizedAdapter = new CallbackAdapter(8);
        this.dir = file.toPath().toAbsolutePath().normalize();
        this.sourceBudget = sourceAdapter;
        this.normalizedBudget = normalizedAdapter;
        // An existing entry at this name that is a file or symlink is refused before
        // createDirectories could accept it.
        if (Files.exists(this.dir, LinkOption.NOFOLLOW_LINKS)) {
            checkSafeDirectory(this.dir);
        }
        Files.createDirectories(this.dir);
        // Checked again after creation so a real directory, not a link, is confirmed before the
        // store is used.
        checkSafeDirectory(this.dir);
    }

    /**
     * Order matters: argument checks come first, then the data lease, then the CPU-heavy decode
     * and encode, and only the final write holds the owner lock. The lease is released in finally
     * on every outcome, including failed decodes and failed writes.
     */
    public final PhotoInfo addPhoto(String ownerId, long runKey, long runId, String activityKey, long timestamp, Double latitude, Double longitude, Float accuracy, File file) throws IOException {
        checkBinding(runKey, runId, timestamp, latitude, longitude, accuracy, ownerId, activityKey);
        if (file == null) {
            throw new IllegalArgumentException("missing_photo_source");
        }
        // A failed acquire throws before the try, so releaseDataLease is only called for a lease
        // that was actually taken.
        if (!AppUtils.acquireDataLease()) {
            throw new IOException("local_data_busy");
        }
        try {
            byte[] stripOrEncodeSourceBytes = readSource(file.toPath());
            sourceBudget.getClass();
            // Only the decoded pixels are re-encoded, so the stored image never contains the
            // source file's bytes.
            byte[] normBytes2 = normalizeImage(stripOrEncodeSourceBytes);
            // The normalized image must be a complete JPEG (SOI and EOI markers).
            if (normBytes2 == null
                    || normBytes2.length < 4
                    || normBytes2.length > 12582912
                    || (normBytes2[0] & 255) != 255
                    || (normBytes2[1] & 255) != 216
                    || (normBytes2[normBytes2.length - 2] & 255) != 255
                    || (normBytes2[normBytes2.length - 1] & 255) != 217) {
                // The length floor of 4 keeps the marker indexes valid, and 12582912 is 12 × 1024
                // × 1024, the same cap as the source.
                throw new IOException("invalid_normalized_photo");
            }
            normalizedBudget.getClass();
            // Runs after the marker check, so BitmapFactory only ever sees a complete JPEG.
            checkImageDimensions(normBytes2);

            // randomUUID().toString() is canonical lowercase, which isUuid and photoFile require
            // when the id becomes a file name.
            String photoId = UUID.randomUUID().toString();
            PhotoInfo photoInfo = new PhotoInfo(
                    photoId,
                    ownerId, //owner id
                    runKey,
                    runId,
                    activityKey, //activity key
                    timestamp,
                    latitude, //latitude
                    longitude, //longitude
                    accuracy, //accuracy
                    normBytes2 //img bytes (normalized)
                    );
            // Encoded before locking so hashing and copying the image don't hold up other users of
            // the owner folder.
            byte[] encodePhotoRecord = encodeRecord(photoInfo);
            Path ownerDirectory = ownerDir(ownerId);
            // The writer task runs inside withLock, after stale temp files are cleared, and its
            // result is returned as the stored PhotoInfo.
            return (PhotoInfo) withLock(ownerDirectory, new PhotoFileWriter(ownerDirectory, runKey, runId, photoId, encodePhotoRecord, photoInfo));
        } finally {
            AppUtils.releaseDataLease();
        }
    }

    /**
     * The owner's records are loaded under the lock, then filtered by both runKey and runId. For
     * example, a photo with runKey 5 and runId 42 is left out of a query for 5/43. The result is
     * unmodifiable and may be empty.
     */
    public final List listPhotos(String ownerId, long runKey, long runId) {
        if (runKey <= 0L || runId <= 0L) {
            throw new IllegalArgumentException("invalid_run_key");
        }
        ArrayList list = new ArrayList();
        Path ownerDir = ownerDir(ownerId);
        // ownerId is checked inside ownerDir, which throws for an owner that fails
        // isGuestOrLocalUser.
        List<PhotoInfo> photos = (List<PhotoInfo>) withLock(ownerDir, new TaggedTask(this, ownerDir, ownerId, 14));
        for (PhotoInfo photo : photos) {
            if (photo.runKey == runKey && photo.runId == runId) {
                list.add(photo);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Uses the same task class as deletePhoto with a final argument of 0. It takes no data lease,
     * unlike deletePhoto.
     */
    public final PhotoInfo getPhoto(String ownerId, String group) {
        Path path = ownerDir(ownerId);
        JourneyCleanupTask task = new JourneyCleanupTask(this, path, group, ownerId, 0);
        return (PhotoInfo) withLock(path, task);
    }

    /**
     * Takes the data lease, then runs the cleanup task with a final argument of 1 under the owner
     * lock. The task's return value is discarded.
     */
    public final void deletePhoto(String ownerId, String groupId) throws IOException {
        if (!AppUtils.acquireDataLease()) {
            throw new IOException("local_data_busy");
        }
        try {
            Path path = ownerDir(ownerId);
            JourneyCleanupTask task = new JourneyCleanupTask(this, path, groupId, ownerId, 1);
            withLock(path, task);
        } finally {
            AppUtils.releaseDataLease();
        }
    }

    /**
     * Shared by the write path and by readRecord, so stored records must meet the same rules. The
     * activity key must equal "activity_" + runId: runId 42 needs "activity_42", and
     * "activity_042" fails. Latitude and longitude must both be null or both set, and accuracy
     * needs a location, so latitude 10.0 with longitude null is incomplete. Double.isFinite
     * rejects NaN and infinities before the ranges [-90, 90], [-180, 180] and accuracy [0, 1000],
     * all inclusive.
     */
    public static void checkBinding(long runKey, long runId, long timestamp, Double latitude, Double longitude, Float accuracy, String ownerId, String activityKey) {
        if (!AppSupport.isGuestOrLocalUser(ownerId)) {
            throw new IllegalArgumentException("invalid_photo_owner");
        } else if (runKey <= 0L
                || runId <= 0L
                || timestamp <= 0L
                || activityKey == null
                || !activityKey.equals(new StringBuilder().append("activity_").append(runId).toString())) {
            throw new IllegalArgumentException("invalid_photo_run_binding");
        } else if ((latitude == null) != (longitude == null) || latitude == null && accuracy != null) {
            throw new IllegalArgumentException("incomplete_photo_location");
        } else if (latitude != null && (!Double.isFinite(latitude) || latitude < -90.0 || latitude > 90.0 || !Double.isFinite(longitude) || longitude < -180.0 || longitude > 180.0)) {
            throw new IllegalArgumentException("invalid_photo_location");
        } else if (accuracy != null && (!Float.isFinite(accuracy) || accuracy < 0.0f || accuracy > 1000.0f)) {
            throw new IllegalArgumentException("invalid_photo_accuracy");
        }
    }

    /**
     * NOFOLLOW_LINKS makes a symlink to a directory fail. The checked IOException goes out through
     * sneakyThrow, so callers with no throws clause still raise it.
     */
    public static void checkSafeDirectory(Path path) {
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw sneakyThrow(new IOException("unsafe_photo_directory"));
        }
    }

    /**
     * Also refuses symlinks, because of NOFOLLOW_LINKS, and refuses directories and special files.
     */
    public static void checkRegularFile(Path path) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("unsafe_photo_file");
        }
    }

    /** The owner's photo directory, as the run discard names it. */
    public final Path indexPath(String ownerId) {
        return ownerDir(ownerId);
    }

    /** Runs one step on the owner's directory under its lock (withLock). */
    public final Object updateIndex(Path path, IoAction action) {
        return withLock(path, action);
    }

    /**
     * Discards the photos of one run (run id, start time, session key "activity_<start>"): the
     * fence is written first so no late write brings one back. Call inside updateIndex.
     */
    public final Object purgeRun(Path path, long runId, long startedAtMs, String sessionKey, String ownerId) throws IOException {
        return new PhotoFileWriter(this, path, runId, startedAtMs, sessionKey, ownerId).run();
    }

    // Serialises access to an owner directory within the process and, via a file lock, across processes.
    public final Object withLock(Path path, IoAction action) {
        try {
            // LOCKS is static, so every PhotoStore instance in the process shares one monitor per
            // path string. The monitor is needed because a JVM holding a FileLock gets
            // OverlappingFileLockException, not a wait, if a second thread asks for an overlapping
            // lock.
            synchronized (LOCKS.computeIfAbsent(path.toString(), new ValueMapper(11))) {
                // Both folders are rechecked on each call because they could be replaced between
                // calls.
                checkSafeDirectory(this.dir);
                checkSafeDirectory(path);
                Path filePath = path.resolve(".lock");

                // An existing lock file must be a regular file, and the open below also refuses to
                // follow a link.
                if (Files.exists(filePath, LinkOption.NOFOLLOW_LINKS)) {
                    checkRegularFile(filePath);
                }

                try (FileChannel channel = FileChannel.open(filePath, StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                    // channel.lock() blocks until no other process holds the lock, and
                    // try-with-resources releases it even when the action throws.
                    try (FileLock lock = channel.lock()) {
                        checkSafeDirectory(path);
                        // Runs while holding the lock, so no other lock holder can be partway
                        // through a write whose temp file this removes.
                        deleteTempFiles(path);
                        return action.run();
                    }
                }
            }
        } catch (Throwable throwable) {
            // Every Throwable, including checked IOExceptions from the action, is rethrown
            // unchanged and unwrapped.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * "guest:local" maps to "guest" and any other accepted owner maps to "u_" plus parseUserId's
     * result. The folder is created on first use and checked before and after creation, as in the
     * constructor.
     */
    public final Path ownerDir(String ownerId) {
        try {
            if (!AppSupport.isGuestOrLocalUser(ownerId)) {
                throw new IllegalArgumentException("invalid_photo_owner");
            }
            Path path = this.dir;
            checkSafeDirectory(path);
            String dirName = "guest:local".equals(ownerId) ? "guest" : "u_" + AppSupport.parseUserId(ownerId);
            Path resolve = path.resolve(dirName);
            if (Files.exists(resolve, LinkOption.NOFOLLOW_LINKS)) {
                checkSafeDirectory(resolve);
            }
            Files.createDirectories(resolve);
            checkSafeDirectory(resolve);
            return resolve;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The glob narrows the listing, and the name is then checked again. substring(6, length - 4)
     * removes the 6-character "write-" and the 4-character ".tmp", so only "write-<canonical
     * uuid>.tmp" is deleted. Other names are left in place, and a match that is not a regular file
     * throws and aborts the locked action.
     */
    public static void deleteTempFiles(Path path) throws IOException {
        try (DirectoryStream<Path> walk = Files.newDirectoryStream(path, "write-*.tmp")) {
            for (Path resolve : walk) {
                String fileName = resolve.getFileName().toString();
                if (fileName.startsWith("write-") && fileName.endsWith(".tmp")) {
                    if (isUuid(fileName.substring(6, fileName.length() - 4))) {
                        checkRegularFile(resolve);
                        Files.delete(resolve);
                    }
                }
            }
        }
    }

    /**
     * The regex allows only lowercase hex in 8-4-4-4-12 groups, and the round trip through
     * UUID.fromString must reproduce the input exactly. So "ABC…" style uppercase ids fail, and so
     * do path separators or "..".
     */
    public static boolean isUuid(String value) {
        return value != null
                && value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                && UUID.fromString(value).toString().equals(value);
    }

    /**
     * Accepts 1 byte up to 12 MiB of any format ImageDecoder can read. It copies the pixels into a
     * fresh ARGB_8888 bitmap and compresses them to JPEG at quality 80. ImageDecoder's own decode
     * failures are IOExceptions and propagate as they are. Argument and security errors become
     * "invalid_photo_image", and running out of memory becomes "photo_decode_memory".
     */
    public static byte[] normalizeImage(byte[] source) throws IOException {
        if (source == null || source.length == 0 || source.length > 12582912) {
            throw new IOException("photo_source_size");
        }
        Bitmap createBitmap = null;
        Bitmap decodeBitmap = null;
        try {
            decodeBitmap = ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(ByteBuffer.wrap(source)),
                    new DownsampleListener(1)
            );
            createBitmap = Bitmap.createBitmap(
                    decodeBitmap.getWidth(),
                    decodeBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888
            );
            // Flatten onto white so transparent areas do not turn black in the JPEG.
            Canvas canvas = new Canvas(createBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(decodeBitmap, 0.0f, 0.0f, null);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // compress returning false means no usable JPEG, which is reported as its own failure
            // rather than as empty bytes.
            if (createBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)) {
                return byteArrayOutputStream.toByteArray();
            } else {
                throw new IOException("photo_encode_failed");
            }
        } catch (IllegalArgumentException | SecurityException e) {
            throw new IOException("invalid_photo_image", e);
        } catch (OutOfMemoryError e3) {
            throw new IOException("photo_decode_memory", e3);
        } finally {
            // Both bitmaps are recycled on every path, including exceptions, to free pixel memory
            // at once.
            if (createBitmap != null) {
                createBitmap.recycle();
            }
            if (decodeBitmap != null) {
                decodeBitmap.recycle();
            }
        }
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is allocated. If the header
     * cannot be read, outMimeType stays null and the check fails. Each side must be between 1 and
     * 1200, and 1440000 is 1200 × 1200.
     */
    public static void checkImageDimensions(byte[] image) throws IOException {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(image, 0, image.length, options);
            if (!"image/jpeg".equals(options.outMimeType)
                    || options.outWidth <= 0
                    || options.outHeight <= 0
                    || options.outWidth > 1200
                    || options.outHeight > 1200
                    || ((long) options.outWidth * (long) options.outHeight) > 1440000) {
                throw new IOException("photo_image_dimensions_invalid");
            }
        } catch (RuntimeException | OutOfMemoryError e) {
            throw new IOException("photo_image_dimensions_invalid", e);
        }
    }

    /**
     * Builds the name from the two ids without validating them. For example, runKey 5 and runId 42
     * give "discarded-5-42.fence" inside the given folder.
     */
    public static Path fenceFile(Path path, long runKey, long runId) {
        return path.resolve("discarded-" + runKey + "-" + runId + ".fence");
    }

    /**
     * Requiring a canonical UUID keeps the resolved name a single entry inside the folder, such as
     * "<uuid>.runphoto".
     */
    public static Path photoFile(Path path, String photoId) throws IOException {
        if (!isUuid(photoId)) {
            throw new IOException("invalid_photo_id");
        }
        return path.resolve(photoId + ".runphoto");
    }

    // Record layout: magic, version, fields, image, followed by a SHA-256 digest of everything before it.
    public static byte[] encodeRecord(PhotoInfo photoInfo) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try (DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
            // Magic int then format version 1; readRecord rejects any other pair.
            dataOutputStream.writeInt(1397903432);
            dataOutputStream.writeInt(1);
            // writeUTF stores a 2-byte length prefix and fails for strings whose encoding exceeds
            // 65535 bytes.
            dataOutputStream.writeUTF(photoInfo.photoId);
            dataOutputStream.writeUTF(photoInfo.ownerId);
            dataOutputStream.writeLong(photoInfo.runKey);
            dataOutputStream.writeLong(photoInfo.runId);
            dataOutputStream.writeUTF(photoInfo.activityKey);
            dataOutputStream.writeLong(photoInfo.timestamp);
            // The presence flags and field order must match readRecord exactly, since fields carry
            // no tags.
            dataOutputStream.writeBoolean(photoInfo.hasLocation());
            if (photoInfo.hasLocation()) {
                dataOutputStream.writeDouble(photoInfo.latitude);
                dataOutputStream.writeDouble(photoInfo.longitude);
                dataOutputStream.writeBoolean(photoInfo.accuracy != null);
                if (photoInfo.accuracy != null) {
                    dataOutputStream.writeFloat(photoInfo.accuracy);
                }
            }
            dataOutputStream.writeInt(photoInfo.image.length);
            dataOutputStream.write(photoInfo.image);
        }

        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // 12583936 is 12 MiB plus 1024 bytes of header room. It bounds the whole record with its
        // 32-byte digest, the same limit readRecord applies to file size.
        if ((byteArray.length + 32) > 12583936) {
            throw new IOException("photo_record_too_large");
        }

        byteArrayOutputStream = new ByteArrayOutputStream(byteArray.length + 32);
        byteArrayOutputStream.write(byteArray);
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(byteArray);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("sha256_unavailable", e);
        }
        byteArrayOutputStream.write(digest);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Throws FileNotFoundException when the path is absent, and an IOException for any size,
     * digest, format, identity, binding or image mismatch. Every check runs even when withImage is
     * false, and only the returned image is then null. The id and owner stored in the record must
     * equal the ones requested, so a record renamed or copied into another owner's folder is
     * rejected.
     */
    public static PhotoInfo readRecord(Path path, String ownerId, String photoId, boolean withImage, CallbackAdapter budget) throws IOException {
        LinkOption[] linkOptions = new LinkOption[1];
        LinkOption noFollowLinks = LinkOption.NOFOLLOW_LINKS;
        linkOptions[0] = noFollowLinks;
        if (Files.exists(path, linkOptions)) {
            checkRegularFile(path);
            long size = Files.size(path);

            // 100 bytes is a floor for a minimal record, and the upper bound matches
            // encodeRecord's cap.
            if (size < 100 || size > 12583936) {
                throw new IOException("photo_record_size");
            }

            byte[] byteArray;

            try (InputStream newInputStream = Files.newInputStream(path, StandardOpenOption.READ, noFollowLinks)) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream((int) size);
                byte[] buffer = new byte[8192];

                while (true) {
                    int read = newInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }

                    // The running cap holds even if the file grows after Files.size was read.
                    if (byteArrayOutputStream.size() + read > 12583936) {
                        throw new IOException("photo_record_size");
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                byteArray = byteArrayOutputStream.toByteArray();
            }
            // A length different from the earlier size means the file changed during the read, and
            // it is rejected.
            if (byteArray.length == size && byteArray.length <= 12583936) {
                int length = byteArray.length - 32;
                byte[] storedDigest = new byte[32];
                System.arraycopy(byteArray, length, storedDigest, 0, 32);
                byte[] body = new byte[length];
                System.arraycopy(byteArray, 0, body, 0, length);

                byte[] digest;
                try {
                    digest = MessageDigest.getInstance("SHA-256").digest(body);
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException("sha256_unavailable", e);
                }
                // MessageDigest.isEqual compares the whole array and does not stop at the first
                // difference.
                if (!MessageDigest.isEqual(digest, storedDigest)) {
                    throw new IOException("photo_checksum_mismatch");
                } else {
                    try (DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(body))) {
                        if (dataInputStream.readInt() != 1397903432 || dataInputStream.readInt() != 1) {
                            throw new IOException("photo_format_invalid");
                        } else {
                            String storedPhotoId = dataInputStream.readUTF();
                            String storedOwnerId = dataInputStream.readUTF();
                            long runKey = dataInputStream.readLong();
                            long runId = dataInputStream.readLong();
                            String activityKey = dataInputStream.readUTF();
                            long timestamp = dataInputStream.readLong();
                            boolean hasLocation = dataInputStream.readBoolean();
                            Double latitude = null;
                            Double longitude = null;
                            Float accuracy = null;
                            if (hasLocation) {
                                latitude = Double.valueOf(dataInputStream.readDouble());
                                longitude = Double.valueOf(dataInputStream.readDouble());
                                if (dataInputStream.readBoolean()) {
                                    accuracy = Float.valueOf(dataInputStream.readFloat());
                                }
                            }
                            int imageLength = dataInputStream.readInt();
                            // available() on the in-memory stream is the exact number of bytes
                            // left, so the image must fill the rest of the body with nothing
                            // trailing.
                            if (photoId.equals(storedPhotoId)
                                    && ownerId.equals(storedOwnerId)
                                    && isUuid(storedPhotoId)
                                    && imageLength >= 4
                                    && imageLength <= 12582912
                                    && imageLength == dataInputStream.available()) {
                                try {
                                    // A binding failure is reported as an IOException here, so
                                    // callers see one exception type for any bad record.
                                    checkBinding(runKey, runId, timestamp, latitude, longitude, accuracy, storedOwnerId, activityKey);
                                } catch (IllegalArgumentException e2) {
                                    throw new IOException("photo_binding_invalid", e2);
                                }

                                byte[] image = new byte[imageLength];
                                dataInputStream.readFully(image);
                                // imageLength is at least 4, so these indexes are in range. The
                                // JPEG start and end markers are checked before BitmapFactory
                                // reads the header.
                                if ((image[0] & 255) == 255 && (image[1] & 255) == 216 && (image[image.length - 2] & 255) == 255 && (image[image.length - 1] & 255) == 217) {
                                    budget.getClass();
                                    checkImageDimensions(image);

                                    return new PhotoInfo(storedPhotoId, storedOwnerId, runKey, runId, activityKey, timestamp,
                                            latitude, longitude, accuracy, withImage ? image : null);
                                } else {
                                    throw new IOException("photo_image_invalid");
                                }
                            } else {
                                throw new IOException("photo_record_invalid");
                            }
                        }
                    }
                }
            } else {
                throw new IOException("photo_record_size");
            }
        } else {
            throw new FileNotFoundException("photo_not_found");
        }
    }

    /**
     * The path must be a regular file that is not a link and hold 1 byte to 12 MiB. The running
     * cap and the final empty check cover a file that grows or is emptied after Files.size.
     */
    public static byte[] readSource(Path path) throws IOException {
        LinkOption[] linkOptions = new LinkOption[1];
        LinkOption linkOption = LinkOption.NOFOLLOW_LINKS;
        linkOptions[0] = linkOption;
        if (!Files.isRegularFile(path, linkOptions)) {
            throw new FileNotFoundException("photo_source_unavailable");
        } else {
            long size = Files.size(path);
            if (size <= 0L || size > 12582912) {
                throw new IOException("photo_source_size");
            } else {
                try (InputStream inputStream = Files.newInputStream(path, StandardOpenOption.READ, linkOption)) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream((int) size);
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        } else if (byteArrayOutputStream.size() + read > 12582912) {
                            throw new IOException("photo_source_size");
                        } else {
                            byteArrayOutputStream.write(buffer, 0, read);
                        }
                    }
                    if (byteArrayOutputStream.size() > 0) {
                        return byteArrayOutputStream.toByteArray();
                    } else {
                        throw new IOException("photo_source_size");
                    }
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException and the cast is erased, so the original
        // checked exception is thrown unchanged. The RuntimeException return type only lets
        // callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    /**
     * Keyed by the path's string form, so a folder is locked under one key only when every caller
     * derives its path from the normalized root.
     */
    public static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap();
}
