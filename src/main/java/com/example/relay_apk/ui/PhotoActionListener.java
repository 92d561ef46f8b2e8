/*
 * Handles dialog buttons for a gallery photo: kind 0 saves it, kind 1 asks for delete
 * confirmation, and any other kind deletes it. Every branch first checks the session, clearing the
 * gallery if it is invalid. Clicks are then ignored while the gallery is paused or no longer
 * matches the photo. The confirmation's positive button reuses this class with kind 2, so deletion
 * runs only after a second tap.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.os.Build;

import app.codec.PhotoInfo;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.task.ActionRunnable;

public final class PhotoActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final RunPhotoGalleryActivity activity;
    public final PhotoInfo photo;

    public PhotoActionListener(RunPhotoGalleryActivity activity, PhotoInfo photo, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.photo = photo;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                RunPhotoGalleryActivity self = activity;
                PhotoInfo info = photo;
                if (!self.isSessionValid()) { self.clearGallery(); return; }
                // A save already in progress also blocks another save.
                if (self.saving || self.paused || !self.matchesPhoto(info)) return;
                // From API 29 the photo is saved directly by id; older versions record the pending
                // id and launch a picker with the built file name.
                if (Build.VERSION.SDK_INT >= 29) {
                    self.saveToAlbum(null, info.photoId);
                } else {
                    self.pendingDocumentPhoto = info.photoId;
                    try {
                        self.pickPhotoLauncher.launch(
                                RunPhotoGalleryActivity.buildPhotoFileName(info));
                    } catch (RuntimeException launchFailure) {
                        // If the picker cannot launch, the pending id is cleared and the user is
                        // asked to retry.
                        self.pendingDocumentPhoto = null;
                        self.statusText.setText(LanguageStrings.localize(LanguageText.app, "无法打开图片保存位置，请重试"));
                    }
                }
                return;
            }
            case 1: {
                RunPhotoGalleryActivity self = activity;
                PhotoInfo info = photo;
                if (!self.isSessionValid()) { self.clearGallery(); return; }
                if (self.paused || !self.matchesPhoto(info)) return;
                app.ui.dialog.DialogBuilder builder = new app.ui.dialog.DialogBuilder(self);
                String title = LanguageStrings.localize(LanguageText.app, "删除这张运动照片？");
                ((androidx.appcompat.app.e_2) builder.params).d = title;
                String message = LanguageStrings.localize(LanguageText.app, "照片仅保存在本机。删除后无法恢复。");
                ((androidx.appcompat.app.e_2) builder.params).f = message;
                builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
                builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "确认删除"),
                        new PhotoActionListener(self, info, 2));
                builder.show();
                return;
            }
            default: {
                RunPhotoGalleryActivity self = activity;
                PhotoInfo info = photo;
                if (!self.isSessionValid()) { self.clearGallery(); return; }
                if (self.paused || !self.matchesPhoto(info)) return;
                // The gallery is marked paused before the background delete starts, so later taps,
                // including a repeated delete, are ignored by the checks above.
                self.paused = true;
                self.statusText.setText(LanguageStrings.localize(LanguageText.app, "正在删除本机照片…"));
                String owner = self.ownerNamespace;
                // The owner namespace is captured now and passed to the background task with the
                // photo.
                self.executor.execute(
                        new ActionRunnable(self, owner, info, 19));
                return;
            }
        }
    }
}
