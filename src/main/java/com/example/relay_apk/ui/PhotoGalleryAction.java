/*
 * Runs one of several follow-ups on RunPhotoGalleryActivity, chosen by the action code: after a
 * delete succeeds or fails, after a session check, or after a failed save. Codes 0 and 1 act only
 * while the session is still valid, code 2 acts only when it is not, and any other code handles
 * both cases.
 */
package com.example.relay_apk.ui;

import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class PhotoGalleryAction implements Runnable {
    public final int action;
    public final RunPhotoGalleryActivity gallery;

    public PhotoGalleryAction(RunPhotoGalleryActivity gallery, int action) {
        this.action = action;
        this.gallery = gallery;
    }

    @Override
    public void run() {
        RunPhotoGalleryActivity g = this.gallery;
        switch (this.action) {
            // After a delete: clears paused, shows a short toast and reloads the local photos so
            // the list matches storage.
            case 0:
                if (g.isSessionValid()) {
                    g.paused = false;
                    Toast.makeText(g, LanguageStrings.localize(LanguageText.app, "\u7167\u7247\u5df2\u5220\u9664"), 0).show();
                    g.loadLocalPhotos();
                }
                return;
            case 1:
                if (g.isSessionValid()) {
                    g.paused = false;
                    g.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"));
                }
                return;
            // Posted when the token or user_id preference changes; a session that is still valid
            // leaves the gallery as it is.
            case 2:
                if (!g.isSessionValid()) {
                    g.clearGallery();
                }
                return;
            // Codes 3 and above: an invalid session empties the gallery; otherwise saving is
            // cleared and the failure text is shown.
            default:
                if (!g.isSessionValid()) {
                    g.clearGallery();
                } else {
                    g.saving = false;
                    g.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u4fdd\u5b58\u56fe\u7247\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"));
                }
        }
    }
}
