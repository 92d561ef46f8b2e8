package saving;

import android.net.Uri;

import app.video.MapExportViewModel;
import app.video.StatusTask;

import com.example.relay_apk.ui.DispatchRunnable;
import com.example.relay_apk.ui.MessageSink;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Worker step of the share-video screen (kind 11): copies the finished video into the document
 * the user chose, then reports on the main thread, success through DispatchRunnable 4 and failure
 * through StatusTask 1. A record or account change meanwhile ends the save as failed.
 */
public final class VideoSaveTask implements Runnable {
    public final MapExportViewModel owner;
    public final long request;
    public final File source;
    public final Uri target;
    public final MessageSink success;
    public final MessageSink error;
    public final int kind;

    public VideoSaveTask(MapExportViewModel owner, long request, File source, Uri target, MessageSink success,
            MessageSink error, int kind) {
        this.owner = owner;
        this.request = request;
        this.source = source;
        this.target = target;
        this.success = success;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (!owner.isCurrentRequest(request) || !owner.hasValidMap()) throw new IOException("record changed");
            try (InputStream in = Files.newInputStream(source.toPath());
                 OutputStream out = owner.getApplication().getContentResolver().openOutputStream(target, "wt")) {
                if (out == null) throw new IOException("无法写入所选位置");
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            owner.mainHandler.post(new DispatchRunnable(owner, request, target, success, 4));
        } catch (IOException | RuntimeException e) {
            owner.mainHandler.post(new StatusTask(owner, request, error, 1));
        }
    }
}
