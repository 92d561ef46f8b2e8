/*
 * Handles taps on the share card screen, with actionId choosing what each button does. Most ids
 * pass a target string to ShareCardActivity.performActionWhenReady. Others confirm publishing or
 * revoking a public link, open the image picker, remove the selected photo, close the screen or
 * reload the run. All state lives on the activity, which the listener reads and changes directly.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.relay_apk.R;

import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.PosterEditorStore;

public final class ShareCardClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; any id outside 0 to 12 takes the default branch.
     */
    public final int actionId;
    public final ShareCardActivity activity;

    public ShareCardClickListener(ShareCardActivity arg1, int arg2) {
        this.actionId = arg2;
        activity = arg1;
    }

    @Override
    public final void onClick(View view) {
        // Every branch except case 0 returns inside the switch; ids 1 and 9 both map to the save
        // target.
        switch (this.actionId) {
            default: {
                ShareCardActivity shareCardActivity = this.activity;
                // Revocation is offered only while the screen is active, not publishing, and a
                // link exists; the confirm button hands off to ShareCardClickListener3 with id 1.
                if (shareCardActivity.isActive() && !shareCardActivity.publishing && shareCardActivity.shareLink != null) {
                    DialogBuilder builder = new DialogBuilder(shareCardActivity);
                    String title = LanguageStrings.localize(LanguageText.APP, "\u64a4\u9500\u516c\u5f00\u94fe\u63a5\uff1f");
                    ((androidx.appcompat.app.e_2) builder.params).d = title;
                    String message = LanguageStrings.localize(LanguageText.APP, "\u64a4\u9500\u540e\u7f51\u9875\u548c\u4e8c\u7ef4\u7801\u94fe\u63a5\u5c06\u5931\u6548\u3002\u5df2\u7ecf\u88ab\u4fdd\u5b58\u6216\u8f6c\u53d1\u7684\u56fe\u7247\u4e0d\u4f1a\u88ab\u5220\u9664\u3002");
                    ((androidx.appcompat.app.e_2) builder.params).f = message;
                    builder.setNegativeButton(LanguageStrings.localize(LanguageText.APP, "\u53d6\u6d88"), null);
                    builder.setPositiveButton(LanguageStrings.localize(LanguageText.APP, "\u64a4\u9500\u94fe\u63a5"), new ShareCardClickListener3(shareCardActivity, 1));
                    // The shown dialog is stored on the activity as progressDialog.
                    shareCardActivity.progressDialog = builder.show();
                }
                return;
            }
            case 12: {
                ShareCardActivity shareCardActivity = this.activity;
                // Ignored while publishing. Outside publish mode it calls requestShare with GET.
                // In publish mode the confirmation appears only when both isReadyToShare and
                // isPosterReady pass, and its confirm button uses ShareCardClickListener3 with id
                // 0.
                if (shareCardActivity.isActive() && !shareCardActivity.publishing) {
                    if (!shareCardActivity.publishMode) {
                        if (shareCardActivity.isActive()) {
                            shareCardActivity.shareViewModel.requestShare("GET");
                        }
                        return;
                    }
                    if (shareCardActivity.isReadyToShare() && shareCardActivity.isPosterReady()) {
                        DialogBuilder builder = new DialogBuilder(shareCardActivity);
                        String title = LanguageStrings.localize(LanguageText.APP, "\u521b\u5efa\u516c\u5f00\u94fe\u63a5\uff1f");
                        ((androidx.appcompat.app.e_2) builder.params).d = title;
                        String message = LanguageStrings.localize(LanguageText.APP, "\u94fe\u63a5\u6301\u6709\u4eba\u65e0\u9700\u767b\u5f55\u5373\u53ef\u67e5\u770b\u8fd0\u52a8\u6570\u636e\u548c\u4fdd\u62a4\u540e\u7684\u8f68\u8ff9\u3002\u8d77\u7ec8\u70b9\u9644\u8fd1 500 \u7c73\u5df2\u9690\u85cf\uff1b\u4f60\u53ef\u968f\u65f6\u64a4\u9500\u94fe\u63a5\u3002\u8bf7\u5148\u786e\u8ba4\u9884\u89c8\u548c\u7167\u7247\u4e2d\u6ca1\u6709\u79c1\u4eba\u4fe1\u606f\u3002");
                        ((androidx.appcompat.app.e_2) builder.params).f = message;
                        builder.setNegativeButton(LanguageStrings.localize(LanguageText.APP, "\u53d6\u6d88"), null);
                        builder.setPositiveButton(LanguageStrings.localize(LanguageText.APP, "\u786e\u8ba4\u516c\u5f00"), new ShareCardClickListener3(shareCardActivity, 0));
                        shareCardActivity.progressDialog = builder.show();
                    }
                }
                return;
            }
            case 11: {
                ShareCardActivity shareCardActivity = this.activity;
                shareCardActivity.performActionWhenReady("system");
                return;
            }
            case 10: {
                this.activity.performActionWhenReady("copy");
                return;
            }
            case 9: {
                this.activity.performActionWhenReady("save");
                return;
            }
            case 8: {
                this.activity.performActionWhenReady("weibo");
                return;
            }
            case 7: {
                ShareCardActivity shareCardActivity = this.activity;
                // An invalid session closes the screen; with an empty photo list the tap does
                // nothing.
                if (!shareCardActivity.isSessionValid()) {
                    shareCardActivity.finish();
                } else if (!shareCardActivity.photoUris.isEmpty()) {
                    // Clamps a selection past the end to the last index: with three photos and
                    // selectedPhotoIndex 5, index 2 is removed.
                    final int n2 = Math.min(shareCardActivity.selectedPhotoIndex, shareCardActivity.photoUris.size() - 1);
                    // pendingApply is cleared before the list shrinks, then the remaining URIs are
                    // saved to the share model.
                    shareCardActivity.posterTransform.pendingApply = false;
                    shareCardActivity.photoUris.remove(n2);
                    shareCardActivity.saveShareModelUris();
                    if (shareCardActivity.photoUris.isEmpty()) {
                        // Without photos the poster falls back to the plain template, keeping the old positions and sizes
                        PosterEditorStore previousModel = shareCardActivity.shareModel;
                        // A primary_unit of exactly km keeps the km template; any other value,
                        // including a missing extra, selects time.
                        String stringExtra = shareCardActivity.getIntent().getStringExtra("primary_unit");
                        String string = "km";
                        if (!"km".equals(stringExtra)) {
                            string = "time";
                        }
                        // The template goes into the intent, which fromIntent reads next, and into
                        // the old model before it is replaced.
                        shareCardActivity.getIntent().putExtra("share_template", string);
                        previousModel.setTemplate(string);
                        Intent intent = shareCardActivity.getIntent();
                        shareCardActivity.shareModel = PosterEditorStore.fromIntent(shareCardActivity, shareCardActivity.ownerNamespace, intent);
                        // previousModel still holds the old values, so each of the six keys is
                        // read from it and written into the new model.
                        for (String string2 : new String[]{"hero_x", "hero_y", "tag_x", "tag_y", "hero_size", "tag_size"}) {
                            shareCardActivity.shareModel.setPhotoSetting(previousModel.getIntSetting(string2), string2);
                        }
                        // Background clearing and control binding run only after the new model has
                        // been assigned.
                        shareCardActivity.clearBackground();
                        shareCardActivity.bindControls();
                        ((TextView)shareCardActivity.findViewById(R.id.journey_card)).setText(LanguageStrings.localize(LanguageText.APP, "\u672c\u6b21\u8fd0\u52a8\u6210\u7ee9"));
                    } else if (!shareCardActivity.loadPhotos(false)) {
                        shareCardActivity.onPhotoUnreadable();
                    }
                }
                return;
            }
            case 6: {
                this.activity.performActionWhenReady("xhs");
                return;
            }
            case 5: {
                this.activity.performActionWhenReady("wechat");
                return;
            }
            case 4: {
                this.activity.finish();
                return;
            }
            case 3: {
                this.activity.performActionWhenReady("moments");
                return;
            }
            case 2: {
                ShareCardActivity shareCardActivity = this.activity;
                if (shareCardActivity.isSessionValid()) {
                    shareCardActivity.shareLauncher.launch("image/*");
                } else {
                    shareCardActivity.finish();
                }
                return;
            }
            case 1: {
                this.activity.performActionWhenReady("save");
                return;
            }
            // Case 0 is the only branch that falls out of the switch to the reload call.
            case 0: 
        }
        // Case 0 is the status line: after an error a tap reloads the run.
        if (this.activity.posterViewModel != null) this.activity.posterViewModel.reloadIfIdle();
    }
}
