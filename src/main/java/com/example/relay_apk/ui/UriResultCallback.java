/*
 * Handles picker results for ShareCardActivity, with kind selecting the branch. Kind 0 takes a
 * document Uri and makes it the pending document. It dismisses and finishes the activity if the
 * session is invalid. Otherwise it flushes the document when the poster view model's state has a
 * title other than "error" or "invalid", and discards it in every other case. Any other kind takes
 * a photo Uri and copies it into a free poster slot, then reloads the photos and deletes that copy
 * if the reload fails.
 */
package com.example.relay_apk.ui;

import android.net.Uri;
import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.results.ResultCallback2;

public final class UriResultCallback implements ResultCallback2 {
    public final int kind;
    public final ShareCardActivity activity;

    public UriResultCallback(ShareCardActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public void onResult(Object result) {
        switch (this.kind) {
        case 0: {
            Uri definition = (Uri)result;
            this.activity.setDocumentPickerPending(false);
            // The previous pending document is discarded first, so at most the new Uri is pending
            // afterwards.
            this.activity.discardPendingDocument();
            if (definition != null) this.activity.setPendingDocument(definition);
            if (!this.activity.isSessionValid()) {
                this.activity.dismissAndFinish();
                break;
            }
            if (definition != null) {
                RunRequest status = this.activity.posterViewModel;
                // A missing view model or state value is handled like an error title, so the
                // document is discarded.
                ActionRequest model = status == null ? null : (ActionRequest) status.getState().getValue();
                if (model != null) {
                    String keyword = model.title;
                    if (!"error".equals(keyword) && !"invalid".equals(keyword)) {
                        this.activity.flushPendingDocument();
                        break;
                    }
                }
                this.activity.discardPendingDocument();
            }
            break;
        }
        default: {
            ShareCardActivity owner = this.activity;
            Uri selected = (Uri)result;
            if (selected == null) { break; }
            if (!owner.isSessionValid()) break;
            // A poster holds at most 6 photos; a seventh pick only shows a toast.
            if (owner.photoUris.size() >= 6) {
                Toast.makeText(owner, LanguageStrings.localize(LanguageText.app, "一张海报最多 6 张照片"), Toast.LENGTH_SHORT)
                        .show();
                break;
            }
            try {
                int slot = RunShareHelper.findFreePosterSlot(owner, owner.getIntent(), 
                        owner.ownerNamespace, owner.photoUris);
                Uri localUri = RunShareHelper.savePhotoToFile(owner, owner.getIntent(),
                        owner.ownerNamespace, selected, slot);
                owner.photoUris.add(localUri.toString());
                if (owner.loadPhotos(true)) {
                    owner.onPhotoAdded();
                    break;
                }
                RunShareHelper.deleteSharePoster(owner, owner.getIntent(), owner.ownerNamespace,
                        localUri.toString());
            } catch (Exception | OutOfMemoryError caught) {
                String message = caught.getMessage();
                Toast.makeText(owner, message != null && message.startsWith("照片")
                        ? message
                        : LanguageStrings.localize(LanguageText.app, "图片无法完整读取，请选择较小的原图"), 
                        Toast.LENGTH_SHORT).show();
            }
            break;
        }
        }
    }
}
