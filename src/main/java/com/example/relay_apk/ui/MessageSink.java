package com.example.relay_apk.ui;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.FileProvider;

import app.video.FileConsumer;

import java.io.File;

/**
 * Receives the outcomes of the share-video screen, chosen by kind: 0 the document chosen for
 * saving (the finished video is then copied there), 2 a finished video to hand to another app,
 * 5 a finished video to save as a document; every kind shows a message it is given.
 */
public final class MessageSink implements FileConsumer, ActivityResultCallback<Object> {
    public final ShareVideoActivity activity;
    public final int kind;

    public MessageSink(ShareVideoActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public void onMessage(String message) {
        activity.showToast(message);
    }

    @Override
    public void accept(File file) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (kind == 5) {
            activity.videoFile = file;
            activity.videoPicker.launch("运动视频.mp4");
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, "分享运动视频"));
    }

    @Override
    public void onActivityResult(Object result) {
        File source = activity.videoFile;
        if (result == null || source == null) return;
        activity.viewModel.saveVideo(source, (Uri) result, new MessageSink(activity, 4), new MessageSink(activity, 3));
    }
}
