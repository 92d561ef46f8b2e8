package app.ble;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import app.coach.MediaExporter;
import app.journey.DismissListener;
import app.journey.JourneyMediaItem;
import app.journey.PreparedListener;
import app.ui.dialog.DialogBuilder;

import com.example.relay_apk.journey.JourneyActivity;

import java.io.File;

/**
 * Opens one journey item in a viewer (kind 13). On the worker a video is written into a cache file
 * of the owner and a photo decoded; on the main thread, while the screen, its session and the item
 * list version are unchanged, the viewer shows it. Closing the viewer stops playback, releases the
 * file and frees the bitmap (DismissListener 0).
 */
public final class ItemTask implements Runnable {
    public final JourneyActivity activity;
    public final JourneyMediaItem item;
    public final long version;
    public final int kind;

    public ItemTask(JourneyActivity activity, JourneyMediaItem item, long version, int kind) {
        this.activity = activity;
        this.item = item;
        this.version = version;
        this.kind = kind;
    }

    @Override
    public void run() {
        File file = null;
        Bitmap bitmap = null;
        String failure = null;
        try {
            MediaExporter exporter = new MediaExporter(activity, 4);
            if (item.isVideo()) file = exporter.exportToFile(activity.sessionId, item);
            else bitmap = exporter.readThumbnail(activity, item);
        } catch (Exception e) {
            failure = e.getMessage() == null ? "媒体读取失败" : e.getMessage();
        }
        final File media = file;
        final Bitmap image = bitmap;
        final String error = failure;
        activity.mainHandler.post(() -> {
            if (!activity.active || version != activity.getGeneration() || !activity.isSessionValid()) {
                if (media != null) activity.deleteOwnedFile(media);
                if (image != null) image.recycle();
                return;
            }
            if (error != null) {
                activity.setStatus(error);
                return;
            }
            View view;
            if (media != null) {
                VideoView video = new VideoView(activity);
                video.setOnPreparedListener(new PreparedListener(activity, 0, video));
                video.setVideoURI(Uri.fromFile(media));
                view = video;
            } else {
                ImageView photo = new ImageView(activity);
                photo.setAdjustViewBounds(true);
                photo.setImageBitmap(image);
                view = photo;
            }
            DialogBuilder viewer = new DialogBuilder(activity);
            ((androidx.appcompat.app.e_2) viewer.params).t = view;
            viewer.setNegativeButton("关闭", null);
            androidx.appcompat.app.i dialog = viewer.create();
            dialog.setOnDismissListener(new DismissListener(activity, view, media, image, 0));
            dialog.show();
        });
    }
}
