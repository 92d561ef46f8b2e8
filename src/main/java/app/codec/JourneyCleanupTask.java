/*
 * Runs one file-system job chosen by mode: read a photo record, read and then delete it, or wipe a
 * journey owner's directory and cache. The journey-store constructor always selects the wipe (mode
 * 2). The photo-store constructor takes its mode from the caller. run() switches on that mode and
 * casts owner and journey back to the types its branch needs. The wipe needs the permission
 * checker to report denied at its start, again before the epoch file is replaced, and before every
 * deletion. It throws stale_journey_owner as soon as the checker does not.
 */
package app.codec;

import app.journey.CacheEntry;
import app.journey.JourneyCache;
import app.journey.JourneyStore;
import app.journey.JourneyTask;

import app.run.dao.PermissionChecker;

import com.example.relay_apk.ui.CallbackAdapter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.UUID;

public final class JourneyCleanupTask implements IoAction, JourneyTask {
    public final int mode;
    /**
     * owner holds a JourneyStore or a PhotoStore, and journey holds a PermissionChecker or a user
     * string, depending on which constructor ran; run() casts them by mode.
     */
    public final Object owner;
    public final Object journey;
    public final Path directory;
    public final String journeyId;

    public JourneyCleanupTask(JourneyStore owner, PermissionChecker journey, Path directory, String journeyId) {
        this.mode = 2;
        this.owner = owner;
        this.journey = journey;
        this.directory = directory;
        this.journeyId = journeyId;
    }

    public JourneyCleanupTask(PhotoStore owner, Path directory, String journeyId, String user, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.directory = directory;
        this.journeyId = journeyId;
        this.journey = user;
    }

    @Override
    public Object run() throws IOException {
        CallbackAdapter budget;
        switch (this.mode) {
            case 0: {
                // Reads and returns the photo record for this id; passing true is the only
                // difference from mode 1, which passes false and discards the result.
                PhotoStore store = (PhotoStore) this.owner;
                Path dir = this.directory;
                String journeyId = this.journeyId;
                Path file = PhotoStore.photoFile(dir, journeyId);
                budget = store.normalizedBudget;
                return PhotoStore.readRecord(file, (String) this.journey, journeyId, true, budget);
            }
            case 1: {
                PhotoStore store = (PhotoStore) this.owner;
                Path dir = this.directory;
                String journeyId = this.journeyId;
                Path file = PhotoStore.photoFile(dir, journeyId);
                budget = store.normalizedBudget;
                PhotoStore.readRecord(file, (String) this.journey, journeyId, false, budget);
                // If readRecord throws, this delete never runs and the file stays in place.
                Files.delete(file);
                return null;
            }
            default:
                JourneyStore store2 = (JourneyStore) this.owner;
                PermissionChecker permission = (PermissionChecker) this.journey;
                Path directory = this.directory;
                String journeyId = this.journeyId;
                if (!permission.isDenied()) {
                    throw new IOException("stale_journey_owner");
                }
                // Long.MAX_VALUE is refused because epoch + 1 would wrap round to Long.MIN_VALUE.
                long epoch = JourneyStore.readEpoch(directory);
                if (epoch == Long.MAX_VALUE) {
                    throw new IOException("journey_epoch_exhausted");
                }
                // Advance the epoch atomically before clearing the owner's entries.
                Path tmp = directory.resolve("epoch-" + UUID.randomUUID() + ".tmp");
                try {
                    try (FileChannel channel = FileChannel.open(
                            tmp,
                            StandardOpenOption.CREATE_NEW,
                            StandardOpenOption.WRITE,
                            LinkOption.NOFOLLOW_LINKS)) {
                        // Eight bytes, big-endian by ByteBuffer's default order; flip sets the
                        // limit to 8, and the loop repeats because a single channel write may be
                        // partial.
                        ByteBuffer buffer = ByteBuffer.allocate(8).putLong(epoch + 1L);
                        buffer.flip();
                        while (buffer.hasRemaining()) {
                            channel.write(buffer);
                        }
                        // force(true) flushes data and metadata to storage before the rename makes
                        // the new epoch visible.
                        channel.force(true);
                    }
                    if (!permission.isDenied()) {
                        throw new IOException("stale_journey_owner");
                    }
                    // The atomic rename over .epoch lets a reader see either the old or the new
                    // value, never a half-written file.
                    Files.move(
                            tmp,
                            directory.resolve(".epoch"),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    // After a successful move the temp path is gone, so this only removes a
                    // leftover from a failed step.
                    Files.deleteIfExists(tmp);
                }
                // Deletes every entry except .lock and .epoch, but only names of four known
                // shapes: discarded-3-7.fence is accepted and discarded-0-7.fence is not. An
                // unmatched name throws midway, and files already deleted stay deleted.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
                    for (Path path : stream) {
                        String name = path.getFileName().toString();
                        if (".lock".equals(name) || ".epoch".equals(name)) {
                            continue;
                        }
                        if (!name.matches("[0-9a-f-]{36}\\.journeymedia")
                                && !name.matches("write-[0-9a-f-]{36}\\.tmp")
                                && !name.matches("discarded-[1-9][0-9]*-[1-9][0-9]*\\.fence")
                                && !name.matches("epoch-[0-9a-f-]{36}\\.tmp")) {
                            throw new IOException("unknown_journey_owner_entry");
                        }
                        JourneyStore.requireRegularFile(path);
                        if (!permission.isDenied()) {
                            throw new IOException("stale_journey_owner");
                        }
                        Files.delete(path);
                    }
                }
                // The cache step runs only when the store holds a cache. Its entries are removed
                // while holding the lock object for that owner directory, and any file left after
                // that must match the cache name patterns or the wipe throws
                // unknown_journey_cache_entry.
                JourneyCache cache = store2.store;
                if (cache != null) {
                    if (!permission.isDenied()) {
                        throw new IOException("stale_journey_owner");
                    }
                    Path cacheDir = cache.ownerDir(journeyId);
                    synchronized (JourneyCache.lockFor(cacheDir)) {
                        for (CacheEntry e : JourneyCache.listEntries(cacheDir)) {
                            if (!permission.isDenied()) {
                                throw new IOException("stale_journey_owner");
                            }
                            JourneyCache.removeEntry(cacheDir, e);
                        }
                        try (DirectoryStream<Path> s2 = Files.newDirectoryStream(cacheDir)) {
                            for (Path path : s2) {
                                String n = path.getFileName().toString();
                                if (!n.matches("(?:share-video-.*\\.part\\.mp4|clean-video-.*\\.mp4|info-.*\\.tmp|[0-9a-f-]{36}\\.(?:jpg|mp4|source)|removed-(?:media|photo)-[0-9a-f-]{36}\\.fence)")) {
                                    throw new IOException("unknown_journey_cache_entry");
                                }
                                JourneyCache.requireRegularFile(path);
                                if (!permission.isDenied()) {
                                    throw new IOException("stale_journey_owner");
                                }
                                Files.delete(path);
                            }
                        }
                    }
                }
                return null;
        }
    }
}
