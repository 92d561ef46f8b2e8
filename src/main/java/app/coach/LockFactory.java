/*
 * Validates and loads media files for import, and also implements four callback interfaces.
 * loadMediaFile returns an image's bytes after PhotoStore.normalizeImage. For a video it copies
 * the H.264 and AAC samples into a temporary MP4 with MediaMuxer. It then checks that the copy
 * decodes and carries no location tag, returns its bytes and deletes the temporary file. apply
 * lists transport contexts from a SQLite database, handle clears a RouteStore's active map, and
 * every kind of the insets listener applies the same padding.
 */
package app.coach;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import app.video.FileConsumer;
import app.route.RouteStore;
import app.intercom.CallbackDispatcher;
import app.codec.PhotoStore;
import app.backup.AppUtils;
import com.example.relay_apk.ui.IoHandler;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;

import com.example.relay_apk.ui.AnalyticsPrivacyActivity;
import com.example.relay_apk.ui.HuaweiHealthActivity;
import com.example.relay_apk.ui.NutritionConfirmActivity;
import com.example.relay_apk.ui.OfflineMapsActivity;
import com.example.relay_apk.ui.OnboardingSetupActivity;
import com.example.relay_apk.ui.JalvenorEditorActivity;
import com.example.relay_apk.ui.JalvenorLibraryActivity;
import com.example.relay_apk.ui.RouteNavigationActivity;
import com.example.relay_apk.ui.ShareVideoActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// One class for several callbacks; kind selects which body runs.
public final class LockFactory implements java.util.function.Function<Object, Object>, OnApplyWindowInsetsListener, IoHandler, FileConsumer {
    public final int kind;

    public LockFactory(int kind) {
        this.kind = kind;
    }

    // Reads an image as is, or remuxes an H.264/AAC video into a fresh MP4 without its location metadata.
    public static CallbackDispatcher loadMediaFile(File file, String content) throws IOException {
        if (file == null || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("媒体文件不存在");
        }
        long size = file.length();
        // The limit is 32 MiB (33,554,432 bytes) when content is "phone_import_video" and 12 MiB
        // otherwise. A 20 MiB file therefore passes as a video but is rejected as an image.
        int max = "phone_import_video".equals(content) ? (32 * 1024 * 1024) : (12 * 1024 * 1024);
        if (size <= 0 || size > max) {
            throw new IOException("媒体文件大小无效");
        }
        // Any other content value is treated as an image: the whole file is read into memory and
        // reported as "image/jpeg" with duration 0.
        if (!"phone_import_video".equals(content)) {
            return new CallbackDispatcher("image/jpeg", 0L, PhotoStore.normalizeImage(Files.readAllBytes(file.toPath())));
        }
        // The copy is written next to the source file. The finally block deletes it on every path,
        // including success, because the return value already holds its bytes in memory.
        File output = File.createTempFile("clean-video-", ".mp4", file.getParentFile());
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            metadata.setDataSource(file.getAbsolutePath());
            // A missing metadata key gives parse(null), which throws NumberFormatException. The
            // RuntimeException handler at the end turns that into an IOException.
            long duration = Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Allows at most 120,000 ms and 3840 pixels per side, with an area of at most
            // 8,300,000. For example, 3840x2160 = 8,294,400 passes, while 3840x2176 = 8,355,840
            // fails.
            if (duration <= 0 || duration > 120_000 || width <= 0 || height <= 0 || width > 3840 || height > 3840 || (long) width * height > 8_300_000L) {
                throw new IOException("视频仅支持两分钟内、最高4K");
            }
            extractor.setDataSource(file.getAbsolutePath());
            if (extractor.getDrmInitData() != null) {
                throw new IOException("不支持加密视频，请导出未加密H.264/AAC的MP4");
            }
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The source rotation is carried over as the orientation hint, which must be set
            // before muxer.start(). Values other than 0, 90, 180 and 270 are dropped silently.
            String rotation = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rotation != null) {
                int rotate = Integer.parseInt(rotation);
                if (rotate == 0 || rotate == 90 || rotate == 180 || rotate == 270) {
                    muxer.setOrientationHint(rotate);
                }
            }
            // Maps each extractor track index to the muxer track index returned by addTrack;
            // writeSampleData looks it up per sample.
            Map<Integer, Integer> tracks = new HashMap<>();
            boolean videoOutput = false;
            for (int track = 0; track < extractor.getTrackCount(); track++) {
                MediaFormat format = extractor.getTrackFormat(track);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only AVC video and AAC audio are selected and copied. Any other audio or video
                // track fails the whole import, while non-media tracks are skipped.
                if ("video/avc".equals(mime) || "audio/mp4a-latm".equals(mime)) {
                    tracks.put(track, muxer.addTrack(format));
                    extractor.selectTrack(track);
                    videoOutput |= "video/avc".equals(mime);
                } else if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    throw new IOException("视频格式不支持，请使用H.264/AAC的MP4");
                }
            }
            // Audio-only input is rejected; at least one AVC track is required.
            if (!videoOutput) {
                throw new IOException("所选文件没有可播放视频轨道");
            }
            // The flag lets the finally block stop a started muxer if a later step throws.
            muxer.start();
            muxerStarted = true;
            // The buffer is 4 MiB; the size check below rejects any larger sample before it is
            // read.
            ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long samples = 0;
            // Copying has a 30-second budget on the monotonic clock and also ends when the thread
            // is interrupted.
            long deadline = SystemClock.elapsedRealtime() + 30_000L;
            while (extractor.getSampleTrackIndex() >= 0) {
                if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() > deadline) {
                    throw new IOException("视频读取已超时");
                }
                int inputTrack = extractor.getSampleTrackIndex();
                long sampleSize = extractor.getSampleSize();
                if (sampleSize < 0 || sampleSize > buffer.capacity()) {
                    throw new IOException("视频帧过大");
                }
                // Converts the extractor's sync-sample flag into the muxer's key-frame flag; all
                // other sample flags are dropped.
                int flags = (extractor.getSampleFlags() & android.media.MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                buffer.clear();
                int sampleLength = extractor.readSampleData(buffer, 0);
                if (sampleLength < 0) {
                    break;
                }
                // The sample sits at offset 0 because readSampleData wrote it there, and the
                // source timestamp is kept unchanged.
                info.set(0, sampleLength, extractor.getSampleTime(), flags);
                muxer.writeSampleData(tracks.get(inputTrack), buffer, info);
                samples++;
                extractor.advance();
            }
            // A file with tracks but no readable samples is rejected here, before stop() finalizes
            // an empty MP4.
            if (samples == 0) {
                throw new IOException("视频文件没有实际帧");
            }
            // The muxer is stopped and released before the output length is read, so the file is
            // complete. Setting it to null keeps the finally block from releasing it twice.
            muxer.stop();
            muxerStarted = false;
            muxer.release();
            muxer = null;
            if (output.length() <= 0 || output.length() > 32 * 1024 * 1024) {
                throw new IOException("视频文件大小无效");
            }
            // The retriever is reopened on the output file so that the checks below test the
            // rebuilt MP4 rather than the source.
            metadata.release();
            metadata = new MediaMetadataRetriever();
            metadata.setDataSource(output.getAbsolutePath());
            // Decoding the frame at time 0 proves the copy is playable; the bitmap is recycled
            // right away because only its existence matters.
            Bitmap frame = metadata.getFrameAtTime(0);
            if (frame == null) {
                throw new IOException("视频无法解码");
            }
            frame.recycle();
            if (metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION) != null) {
                throw new IOException("视频位置元数据未清除");
            }
            return new CallbackDispatcher("video/mp4", duration, Files.readAllBytes(output.toPath()));
        } catch (RuntimeException e) {
            throw new IOException("无法读取视频，请使用H.264/AAC的MP4", e);
        } finally {
            // Cleanup runs on every path. A stop() failure during cleanup is ignored so that the
            // original exception still propagates.
            extractor.release();
            metadata.release();
            if (muxer != null) {
                if (muxerStarted) {
                    try {
                        muxer.stop();
                    } catch (RuntimeException ignored) {
                    }
                }
                muxer.release();
            }
            output.delete();
        }
    }

    @Override
    public void accept(File file) {
        int defaultPosition = ShareVideoActivity.DEFAULT_POSITION;
    }

    @Override
    public Object apply(Object obj) {
        // DISTINCT over the join yields each context that has at least one event exactly once.
        // Columns 1 to 3 are backend_name, priority and extras, and _id (column 0) is not read.
        Cursor query = ((SQLiteDatabase) obj).rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
        try {
            ArrayList arrayList = new ArrayList();
            while (query.moveToNext()) {
                CoachErrorHandler builder = TransportContext.builder();
                builder.setBackendName(query.getString(1));
                builder.priority = app.mapping.PriorityMapper.fromValue(query.getInt(2));
                String string = query.getString(3);
                // Extras are stored as Base64 text decoded with flags 0 (DEFAULT); a NULL column
                // stays null.
                builder.extras = string == null ? null : Base64.decode(string, 0);
                arrayList.add(builder.build());
            }
            return arrayList;
        } finally {
            // The cursor is closed even when decoding or building throws.
            query.close();
        }
    }

    @Override
    public void handle(RouteStore routeStore) throws IOException {
        int noFlags = OfflineMapsActivity.NO_FLAGS;
        // Passing null clears whatever map was active.
        routeStore.setActiveMap(null);
    }

    // Pads the view by the insets of type mask 7.
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat personaClickListener) {
        // Every branch pads the view the same way and differs only in which constant it reads;
        // kind 24 and any unlisted value take the default branch.
        switch (kind) {
            case 21:
                int analyticsState = AnalyticsPrivacyActivity.DEFAULT_STATE;
                Insets analyticsInsets = personaClickListener.getInsets(7);
                view.setPadding(analyticsInsets.left, analyticsInsets.top, analyticsInsets.right, analyticsInsets.bottom);
                break;
            case 22:
                int huaweiState = HuaweiHealthActivity.DEFAULT_STATE;
                Insets huaweiInsets = personaClickListener.getInsets(7);
                view.setPadding(huaweiInsets.left, huaweiInsets.top, huaweiInsets.right, huaweiInsets.bottom);
                break;
            case 23:
                String[] nutritionItems = NutritionConfirmActivity.ITEMS;
                Insets nutritionInsets = personaClickListener.getInsets(7);
                view.setPadding(nutritionInsets.left, nutritionInsets.top, nutritionInsets.right, nutritionInsets.bottom);
                break;
            case 25:
                int onboardingStep = OnboardingSetupActivity.DEFAULT_STEP;
                Insets onboardingInsets = personaClickListener.getInsets(7);
                view.setPadding(onboardingInsets.left, onboardingInsets.top, onboardingInsets.right, onboardingInsets.bottom);
                break;
            case 26:
                Object editorLock = JalvenorEditorActivity.sLock;
                Insets editorInsets = personaClickListener.getInsets(7);
                view.setPadding(editorInsets.left, editorInsets.top, editorInsets.right, editorInsets.bottom);
                break;
            case 27:
                int libraryState = JalvenorLibraryActivity.DEFAULT_STATE;
                Insets libraryInsets = personaClickListener.getInsets(7);
                view.setPadding(libraryInsets.left, libraryInsets.top, libraryInsets.right, libraryInsets.bottom);
                break;
            default:
                int navigationResultCode = RouteNavigationActivity.DEFAULT_RESULT_CODE;
                Insets navigationInsets = personaClickListener.getInsets(7);
                view.setPadding(navigationInsets.left, navigationInsets.top, navigationInsets.right, navigationInsets.bottom);
                break;
        }
        // The insets are returned as received rather than consumed.
        return personaClickListener;
    }

}
