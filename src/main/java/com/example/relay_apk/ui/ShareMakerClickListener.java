package com.example.relay_apk.ui;

import android.view.View;

/**
 * The share maker's buttons; mode picks the button: 0 image tab, 1 photo tab, 2 add a photo,
 * 3 clear the photos, 4 retry reading the run, 5 back, 6 open the poster card, 7 share the image
 * (through the poster card), any other value close.
 */
public final class ShareMakerClickListener implements View.OnClickListener {

    public final int mode;
    public final ShareMakerActivity activity;

    public ShareMakerClickListener(ShareMakerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ShareMakerActivity self = activity;
        switch (mode) {
            case 0:
                self.setTab(false);
                return;
            case 1:
                self.setTab(true);
                return;
            case 2:
                // The picker opens only for a valid session and while fewer than 6 photos are
                // chosen; otherwise an expired session closes the screen.
                if (!self.isSessionValid()) {
                    self.finish();
                } else if (self.photoUris.size() < 6 && self.getPhotoLauncher() != null) {
                    self.getPhotoLauncher().launch("image/*");
                }
                return;
            case 3:
                if (!self.isSessionValid()) {
                    self.finish();
                    return;
                }
                self.photoUris.clear();
                self.setPhotoUri(null);
                self.refreshPhotos();
                self.refreshMetricButtons();
                return;
            case 4:
                if (self.getRunRequest() != null) self.getRunRequest().reloadIfIdle();
                return;
            case 6:
            case 7:
                self.launchShareCard();
                return;
            default:
                self.finish();
        }
    }
}
