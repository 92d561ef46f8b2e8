package app.ble;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import app.journey.DismissListener;
import app.journey.JourneyMediaItem;
import app.journey.PreparedListener;
import app.ui.dialog.DialogBuilder;

import com.example.relay_apk.journey.JourneyActivity;

import java.io.File;

/**
 * Shows one journey item that DispatchTask 13 exported (a video file) or decoded (a photo) in a
 * viewer (kind 3), while the screen, its session and the item list version are unchanged; else
 * the file and the bitmap are released. Closing the viewer stops playback, releases the file and
 * frees the bitmap (DismissListener 0).
 */
public final class JourneyPreviewTask implements Runnable {
    public final JourneyActivity activity;
    public final long token;
    public final File file;
    public final Bitmap bitmap;
    public final JourneyMediaItem item;
    public final int kind;

    public JourneyPreviewTask(JourneyActivity activity, long token, File file, Bitmap bitmap, JourneyMediaItem item, int kind) {
        this.activity = activity;
        this.token = token;
        this.file = file;
        this.bitmap = bitmap;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!activity.active || token != activity.getGeneration() || !activity.isSessionValid()) {
            if (file != null) activity.deleteOwnedFile(file);
            if (bitmap != null) bitmap.recycle();
            return;
        }
        View view;
        if (file != null) {
            VideoView video = new VideoView(activity);
            video.setOnPreparedListener(new PreparedListener(activity, 0, video));
            video.setVideoURI(Uri.fromFile(file));
            view = video;
        } else {
            ImageView photo = new ImageView(activity);
            photo.setAdjustViewBounds(true);
            photo.setImageBitmap(bitmap);
            view = photo;
        }
        DialogBuilder viewer = new DialogBuilder(activity);
        ((androidx.appcompat.app.e_2) viewer.params).t = view;
        viewer.setNegativeButton("关闭", null);
        androidx.appcompat.app.i dialog = viewer.create();
        dialog.setOnDismissListener(new DismissListener(activity, view, file, bitmap, 0));
        dialog.show();
    }
}
