/*
 * Writes one media payload into a journey directory, but only after checking that the owner is
 * ready, the directory epoch still matches, the run has no discard fence, and the album limits
 * hold. The bytes go to a temp file, are forced to disk, and are then atomically renamed to the
 * final name. Owner readiness is checked again just before and just after the rename. If the owner
 * is gone after the rename, the renamed file is deleted again. On success the JourneyRecord it was
 * given is returned unchanged.
 */
package app.journey;

import app.relay.dispatch.TaggedTask;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public final class JourneyWriteTask implements JourneyTask {
    public final TaggedTask owner;
    public final Path dir;
    public final long dirKey;
    public final String mediaKind;
    public final long runSeed;
    public final byte[] payload;
    public final JourneyRecord info;
    public final long runId;
    public JourneyWriteTask(JourneyStore s, TaggedTask owner,
                     Path dir, long dirKey, long runId, long runSeed, String mediaKind,
                     byte[] payload, JourneyRecord info) {
        this.owner = owner; this.dir = dir; this.dirKey = dirKey; this.runId = runId;
        this.runSeed = runSeed; this.mediaKind = mediaKind; this.payload = payload; this.info = info;
    }

    @Override public Object run() throws IOException {
        if (!owner.isJourneyReady()) throw new IOException("stale_journey_owner");
        // dirKey was captured when the task was built; any other epoch now on disk fails the
        // write.
        if (JourneyStore.readEpoch(dir) != dirKey)
            throw new IOException("journey_owner_purged");
        // The fence check only runs for positive runIds, and a symbolic link at the fence path is
        // not followed.
        if (runId > 0 && Files.exists(JourneyStore.discardedFence(dir, runId, runSeed),
                LinkOption.NOFOLLOW_LINKS))
            throw new IOException("run_discarded");
        // Entries are counted for this mediaKind only, while the byte total below sums every
        // *.journeymedia file in the directory.
        ArrayList entries = JourneyStore.readAll(dir, mediaKind);
        long size = 0;
        try (DirectoryStream<Path> media = Files.newDirectoryStream(dir, "*.journeymedia")) {
            for (Path entry : media) { JourneyStore.requireRegularFile(entry); size += Files.size(entry); }
        }
        // Limits are 200 entries or 256 MiB (268,435,456 bytes) including the new payload, so with
        // 250 MiB stored, a 7 MiB payload is rejected.
        if (entries.size() >= 200 || size + payload.length > 256L * 1024L * 1024L)
            throw new IOException("旅程相册已满，请先删除不需要的媒体");
        String id = info.key;
        Path temp = dir.resolve("write-" + id + ".tmp"), file = JourneyStore.journeyFile(dir, id);
        // Any failure below leaves no temp file of this write behind, because the finally block
        // removes the one it created.
        boolean created = false;
        try {
            // CREATE_NEW fails if the temp file already exists, so created stays false and the
            // finally block never deletes a temp file that another write owns.
            try (FileChannel ch = FileChannel.open(temp,
                    java.nio.file.StandardOpenOption.CREATE_NEW,
                    java.nio.file.StandardOpenOption.WRITE,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                created = true;
                ByteBuffer b = ByteBuffer.wrap(payload);
                while (b.hasRemaining()) ch.write(b);
                // Flushes content and metadata before the rename, so the final name never points
                // at unsynced data.
                ch.force(true);
            }
            if (!owner.isJourneyReady()) throw new IOException("stale_journey_owner");
            JourneyStore.requireDirectory(dir);
            // ATOMIC_MOVE makes the final file appear whole or not at all.
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE);
            // Ownership may have changed while moving; undo the write in that case.
            if (!owner.isJourneyReady()) { Files.delete(file); throw new IOException("stale_journey_owner"); }
        } finally { if (created) Files.deleteIfExists(temp); }
        return info;
    }
}
