/*
 * Reacts to layout passes of the share-card views in ShareCardActivity. Kind 0 acts only when a
 * background bitmap exists and at least one photo is selected. In that case it lays out the hero
 * photo on every pass when there is exactly one photo in overlay mode, and reapplies the photo
 * background when the size changes. Other kinds lay out the photo canvases while photoLayoutReady
 * is false or when the size changes, always requiring a positive size.
 */
package com.example.relay_apk.ui;

import android.view.View;

import java.util.ArrayList;

public final class ShareCardLayoutListener implements View.OnLayoutChangeListener {
    public final int kind;

    public final ShareCardActivity activity;

    public ShareCardLayoutListener(ShareCardActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ShareCardActivity activity = this.activity;
        switch (kind) {
            case 0:
                if (activity.backgroundBitmap != null) {
                    ArrayList fragment = activity.photoUris;
                    if (fragment.isEmpty()) {
                        return;
                    } else {
                        // The hero photo layout runs on every layout pass, with no size-change
                        // check.
                        if (fragment.size() == 1 && activity.shareModel.isPhotoOverlay()) {
                            activity.layoutHeroPhoto();
                        }
                        // Redraw only when the view has a size and that size changed.
                        if (right > left && bottom > top && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                            activity.applyPhotoBackground(false);
                        }
                        return;
                    }
                } else {
                    return;
                }
            default:
                activity.getClass();
                // Example: a pass from 0x0 to 1080x1920 with photoLayoutReady false lays out the
                // canvases. A later pass from 1080x1920 to 1080x1920 with it true does not.
                if (right > left && bottom > top && (!activity.photoLayoutReady || right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                    activity.layoutPhotoCanvases();
                }
        }
    }
}
