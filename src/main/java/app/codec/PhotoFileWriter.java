/*
 * Writes one photo file or discards the photos of a run inside a single directory, with the mode
 * set by the constructor used. The byte-array constructor selects the write (mode 0), which
 * refuses when the run's fence file exists and returns the PhotoInfo it was given. The store
 * constructor selects the discard (mode 1), which creates that fence holding the photo id's UTF-8
 * bytes and then deletes matching .runphoto records. Both get the fence path from
 * PhotoStore.fenceFile with the same two keys, so after a discard a later write for that key pair
 * fails with run_discarded.
 */
package app.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public final class PhotoFileWriter implements IoAction {
    /**
     * context and payload change type with the mode: bytes and a PhotoInfo for a write, a store
     * and an owner string for a discard.
     */
    public final Object context;
    public final Path directory;
    public final Object payload;
    public final long primaryKey;
    public final long secondaryKey;
    public final String photoId;
    public final int mode;

    public PhotoFileWriter(PhotoStore store, Path directory, long key1, long key2, String photoId, String owner) {
        this.mode = 1;
        this.context = store;
        this.directory = directory;
        this.primaryKey = key1;
        this.secondaryKey = key2;
        this.photoId = photoId;
        this.payload = owner;
    }

    public PhotoFileWriter(Path dir, long key1, long key2, String photoId, byte[] bytes, PhotoInfo photoInfo) {
        this.mode = 0;
        this.directory = dir;
        this.primaryKey = key1;
        this.secondaryKey = key2;
        this.photoId = photoId;
        this.context = bytes;
        this.payload = photoInfo;
    }

    @Override
    public final Object run() throws IOException {
        Path directory = this.directory;
        switch (this.mode) {
            case 0: {
                byte[] bytes = (byte[]) this.context;
                Path fence = PhotoStore.fenceFile(directory, this.primaryKey, this.secondaryKey);
                if (Files.exists(fence, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("run_discarded");
                }
                Path target = PhotoStore.photoFile(directory, this.photoId);
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("photo_id_collision");
                }
                // The temp name comes from the photo id, and CREATE_NEW fails if a temp for the
                // same id already exists, so two writers of one id cannot share a temp file.
                Path tmp = directory.resolve("write-" + this.photoId + ".tmp");
                try {
                    try (FileChannel channel = FileChannel.open(
                            tmp,
                            StandardOpenOption.CREATE_NEW,
                            StandardOpenOption.WRITE,
                            LinkOption.NOFOLLOW_LINKS)) {
                        ByteBuffer buffer = ByteBuffer.wrap(bytes);
                        while (buffer.hasRemaining()) {
                            channel.write(buffer);
                        }
                        channel.force(true);
                    }
                    PhotoStore.checkSafeDirectory(directory);
                    try {
                        // A file system without atomic rename gets photo_atomic_write_unavailable
                        // rather than a non-atomic copy.
                        Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException e) {
                        throw new IOException("photo_atomic_write_unavailable", e);
                    }
                } finally {
                    // The temp is still a regular file only when a step failed before or during
                    // the move; after a successful move nothing is left to delete.
                    if (Files.isRegularFile(tmp, LinkOption.NOFOLLOW_LINKS)) {
                        Files.deleteIfExists(tmp);
                    }
                }
                return (PhotoInfo) this.payload;
            }
            default: {
                String owner = (String) this.payload;
                PhotoStore store = (PhotoStore) this.context;
                Path fence = PhotoStore.fenceFile(directory, this.primaryKey, this.secondaryKey);
                byte[] bytes = this.photoId.getBytes(StandardCharsets.UTF_8);
                // Write the fence once; an existing fence must hold the same content.
                if (!Files.exists(fence, LinkOption.NOFOLLOW_LINKS)) {
                    try (FileChannel channel = FileChannel.open(
                            fence,
                            StandardOpenOption.CREATE_NEW,
                            StandardOpenOption.WRITE,
                            LinkOption.NOFOLLOW_LINKS)) {
                        ByteBuffer buffer = ByteBuffer.wrap(bytes);
                        while (buffer.hasRemaining()) {
                            channel.write(buffer);
                        }
                        channel.force(true);
                    }
                }
                // Whether it was just written or already there, the fence must be a regular file
                // whose bytes equal this photo id; a fence written for a different id throws
                // discard_fence_invalid.
                PhotoStore.checkRegularFile(fence);
                if (!Arrays.equals(bytes, Files.readAllBytes(fence))) {
                    throw new IOException("discard_fence_invalid");
                }
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.runphoto")) {
                    for (Path file : stream) {
                        String name = file.getFileName().toString();
                        // Strip the ".runphoto" suffix.
                        String id = name.substring(0, name.length() - 9);
                        // A 36-character UUID name is 45 characters with the suffix, so stripping
                        // 9 gives back the id; other names are skipped without being read.
                        if (!PhotoStore.isUuid(id)) {
                            continue;
                        }
                        PhotoInfo info = PhotoStore.readRecord(file, owner, id, false, store.normalizedBudget);
                        // A record is deleted only when its run key, run id and photo id all match
                        // this writer's. Every UUID-named file is read first, so a record that
                        // readRecord rejects stops the scan with its exception.
                        if (info.runKey == this.primaryKey
                                && info.runId == this.secondaryKey
                                && this.photoId.equals(info.photoId)) {
                            Files.delete(file);
                        }
                    }
                }
                return null;
            }
        }
    }
}
