/*
 * Background job that renders one activity record into a cached MP4 and posts the file through the
 * presenter's handler. It checks the record snapshot before and after encoding, encodes through a
 * VideoRenderer with cancellation tied to requestId, and re-checks that the request is still
 * current before verifying the file and posting it. A CancellationException deletes the partial
 * file quietly; any other failure, including OutOfMemoryError, deletes it and posts an error
 * progress state.
 */
package app.video;

import android.os.Handler;

import aiui.util.BindingSupport;
import androidx.appcompat.app.u_2;
import app.coach2.CoachUtils;
import app.intercom.DelayedAction;
import app.map.RecordSupport;
import app.route.FileSuffixFilter;
import app.session.SessionManager;
import com.example.relay_apk.ui.TaskRunnable;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CancellationException;

public final class ShareVideoTask implements Runnable {
    public final MapExportViewModel presenter;
    public final VideoRecord record;
    public final long requestId;
    public final boolean overseas;
    public final String mapKey;
    public final String style;
    public final int quality;
    public final u_2 listener;
    public final String brandName;
    public final int fps;
    public final int bitrate;

    public ShareVideoTask(
            final MapExportViewModel presenter,
            final VideoRecord record,
            final long requestId,
            final boolean overseas,
            final BindingSupport states,
            final String mapKey,
            final String style,
            final int quality,
            final u_2 listener,
            final String brandName,
            final int fps,
            final int bitrate
    ) {
        this.presenter = presenter;
        this.record = record;
        this.requestId = requestId;
        this.overseas = overseas;
        this.mapKey = mapKey;
        this.style = style;
        this.quality = quality;
        this.listener = listener;
        this.brandName = brandName;
        this.fps = fps;
        this.bitrate = bitrate;
    }

    @Override
    public final void run() {
        // Kept null until a file name exists, so the catch blocks only delete a file this run
        // created.
        File output = null;
        try {
            // The kind 3 check aborts before any disk work if the request or map is already stale.
            RunShareExporter.verifySnapshot(
                    presenter.getContext(), record, new SessionManager(presenter.getContext()),
                    new CancelCheck(presenter, requestId, 3));
            final Handler mainHandler = presenter.mainHandler;
            if (overseas) {
                presenter.getContext();
                throw new IOException("Overseas share videos use the GPS route background; external map images are disabled.");
            }
            final File directory = new File(presenter.getContext().getCacheDir(), "share-videos");
            // mkdirs is only tried when the directory is missing; its failure goes down the
            // generic error path.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("video_dir");
            }
            // Drop cached videos older than a day.
            final File[] staleFiles = directory.listFiles(new FileSuffixFilter(5));
            // listFiles gives null on an I/O error, which simply skips cleanup; a failed delete is
            // ignored.
            if (staleFiles != null) {
                for (File stale : staleFiles) {
                    if (System.currentTimeMillis() - stale.lastModified()
                            > 24L * 60L * 60L * 1000L) {
                        stale.delete();
                    }
                }
            }
            // A random UUID name keeps concurrent exports from overwriting each other's output.
            output = new File(directory, "SportMaster-" + UUID.randomUUID() + ".mp4");
            // The renderer is closed before the second snapshot check, even when encoding throws.
            try (VideoRenderer renderer = new VideoRenderer(
                    record, style, quality, null, listener, brandName)) {
                CoachUtils.exportShareVideo(
                        output, fps, bitrate, quality, renderer,
                        new DelayedAction(presenter, requestId, 5));
            }
            // Encoding can take long, so the record and session are checked again with kind 4
            // before the file is accepted.
            RunShareExporter.verifySnapshot(
                    presenter.getContext(), record, new SessionManager(presenter.getContext()),
                    new CancelCheck(presenter, requestId, 4));
            // Thrown rather than returned so the partial file is removed by the quiet cancellation
            // handler.
            if (!presenter.isCurrentRequest(requestId)) {
                throw new CancellationException();
            }
            if (overseas && !mapKey.equals(presenter.getMapSourceKey())) {
                throw new IOException("地图选择已变化，请重新预览");
            }
            RecordSupport.verifyVideoFile(output, fps, bitrate, quality);
            // Only a verified file from a still-current request is handed on.
            mainHandler.post(new TaskRunnable(presenter, requestId, output, 21));
        } catch (final CancellationException expected) {
            // Any CancellationException only removes the partial file and posts nothing.
            if (output != null) {
                output.delete();
            }
        } catch (final Exception | OutOfMemoryError exc) {
            if (output != null) {
                output.delete();
            }
            // Posts state 6 with progress 0 for this request; overseas runs show the described
            // exception, others a fixed retry hint.
            presenter.postProgress(
                    6, 0, requestId, overseas
                            ? MapExportViewModel.describeError(exc)
                            : "视频没有生成成功。请保持本页打开，尝试 8 秒或返回调整选项。");
        }
    }
}
