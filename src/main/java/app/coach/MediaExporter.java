package app.coach;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.achievements.AppSupport;
import app.codec.PhotoInfo;
import app.codec.PhotoStore;
import app.journey.JourneyCache;
import app.journey.JourneyCallback;
import app.journey.JourneyMediaItem;
import app.journey.JourneyRecord;
import app.journey.JourneyStore;
import app.session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The media of one owner as one list: the run photos of the photo store ("photo:" keys) and the
 * journey records ("media:" keys). Kind 4 reads, lists and exports them; the (Context, byte) form
 * only holds the application context.
 */
public final class MediaExporter {
    public final Context context;
    public final int kind;

    public MediaExporter(Context context, byte kind) {
        this(context, (int) kind);
    }

    public MediaExporter(Context context, int kind) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.kind = kind;
    }

    /** Every item of the owner, newest first. */
    @SuppressWarnings("unchecked")
    public List<JourneyMediaItem> listItems(String owner) throws IOException {
        ArrayList<JourneyMediaItem> items = new ArrayList<>();
        PhotoStore photos = new PhotoStore(context);
        Path photoDir = photos.ownerDir(owner);
        List<PhotoInfo> photoList = (List<PhotoInfo>) photos.withLock(photoDir, () -> {
            ArrayList<PhotoInfo> found = new ArrayList<>();
            try (DirectoryStream<Path> files = Files.newDirectoryStream(photoDir, "*.runphoto")) {
                for (Path file : files) {
                    String name = file.getFileName().toString();
                    String id = name.substring(0, name.length() - 9);
                    if (PhotoStore.isUuid(id)) found.add(PhotoStore.readRecord(file, owner, id, false, photos.normalizedBudget));
                }
            }
            return found;
        });
        for (PhotoInfo photo : photoList) items.add(new JourneyMediaItem(photo));
        JourneyStore journeys = new JourneyStore(context);
        Path journeyDir = journeys.ownerDirectory(owner);
        List<JourneyRecord> records = (List<JourneyRecord>) journeys.withLock(journeyDir, () -> JourneyStore.readAll(journeyDir, owner));
        for (JourneyRecord record : records) items.add(new JourneyMediaItem(record));
        items.sort(Comparator.comparingLong((JourneyMediaItem item) -> item.recordedAt).reversed());
        return Collections.unmodifiableList(items);
    }

    /** The media of the owner's journey screen. */
    public List<JourneyMediaItem> listSessionMedia(String owner) throws IOException {
        return listItems(owner);
    }

    /** The bytes of one item (JPEG or MP4). */
    public byte[] exportBytes(String owner, JourneyMediaItem item) throws IOException {
        byte[] bytes;
        String id = item.mediaKey.substring(6);
        if (item.mediaKey.startsWith("photo:")) {
            PhotoInfo photo = new PhotoStore(context).getPhoto(owner, id);
            bytes = photo == null ? null : photo.image;
        } else if (item.mediaKey.startsWith("media:")) {
            JourneyStore journeys = new JourneyStore(context);
            Path dir = journeys.ownerDirectory(owner);
            JourneyRecord record = (JourneyRecord) journeys.withLock(dir,
                    () -> JourneyStore.readJourney(JourneyStore.journeyFile(dir, id), owner, id, true));
            bytes = record.bytes;
        } else {
            throw new IOException("invalid_journey_media_key");
        }
        if (bytes == null || bytes.length == 0) throw new IOException("媒体已不存在");
        return bytes;
    }

    /**
     * Writes one item into a journey cache file of the owner (".mp4" or ".jpg") and returns it;
     * the caller releases the file once done.
     */
    public File exportToFile(String owner, JourneyMediaItem item) throws IOException {
        byte[] bytes = exportBytes(owner, item);
        JourneyCache cache = new JourneyCache(context);
        File file = cache.createCacheFile(owner, Collections.singletonList(item.mediaKey), item.isVideo() ? ".mp4" : ".jpg", bytes.length, 0L, 0L);
        try {
            cache.writeBytes(owner, file, bytes);
        } catch (Exception e) {
            cache.releaseFile(file, owner);
            throw e;
        }
        return file;
    }

    /** One item of the signed-in owner, by its key. */
    public JourneyMediaItem readItem(Context context, String mediaKey) throws IOException {
        String owner = AppSupport.currentUserKey(new SessionManager(context));
        for (JourneyMediaItem item : listItems(owner)) {
            if (item.mediaKey.equals(mediaKey)) return item;
        }
        throw new IOException("媒体已不存在");
    }

    /** The item's image scaled down to at most 1080 px on its longer side. */
    public Bitmap readThumbnail(Context context, JourneyMediaItem item) throws IOException {
        if (item.isVideo()) throw new IOException("只可使用照片");
        byte[] bytes = exportBytes(AppSupport.currentUserKey(new SessionManager(context)), item);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1080) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) throw new IOException("照片无法读取");
        return bitmap;
    }

    /** Checks that a media key of the owner still names media; throws once it is gone. */
    public void markFile(String owner, String mediaKey) throws IOException {
        JourneyCache.checkKey(mediaKey);
        for (JourneyMediaItem item : listItems(owner)) {
            if (item.mediaKey.equals(mediaKey)) return;
        }
        throw new IOException("旅程媒体已删除");
    }

    /**
     * Deletes one item of the owner: a run photo from the photo store, a journey record's file.
     * Nothing is deleted once the screen's account has changed (guard).
     */
    public void deleteMedia(String owner, JourneyMediaItem item, JourneyCallback guard) throws IOException {
        if (!guard.canCapture()) throw new IOException("账号已变化");
        String id = item.mediaKey.substring(6);
        if (item.mediaKey.startsWith("photo:")) {
            new PhotoStore(context).deletePhoto(owner, id);
        } else if (item.mediaKey.startsWith("media:")) {
            JourneyStore journeys = new JourneyStore(context);
            Path dir = journeys.ownerDirectory(owner);
            journeys.withLock(dir, () -> Files.deleteIfExists(JourneyStore.journeyFile(dir, id)));
        } else {
            throw new IOException("invalid_journey_media_key");
        }
    }
}
