/*
 * Forwards a progress percent to the share card screen's model and to the captured view, or closes
 * the screen once its session is no longer valid.
 */
package com.example.relay_apk.ui;

import android.view.View;

public final class ShareCardCaptureCallback implements ProgressListener {
    public final ShareCardActivity activity;
    public final String title;
    public final View view;
    public final boolean flag;
    public final float scale;

    public ShareCardCaptureCallback(ShareCardActivity activity, String title, View view, boolean flag, float scale) {
        this.activity = activity;
        this.title = title;
        this.view = view;
        this.flag = flag;
        this.scale = scale;
    }

    @Override
    public final void onProgress(int percent) {
        ShareCardActivity activity = this.activity;
        if (!activity.isSessionValid()) {
            activity.finish();
        } else {
            // The model gets percent and title before applyOffset is called with the same percent
            // plus the stored view, flag and scale.
            activity.shareModel.setPhotoSetting(percent, this.title);
            activity.applyOffset(this.view, percent, this.flag, this.scale);
        }
    }
}
