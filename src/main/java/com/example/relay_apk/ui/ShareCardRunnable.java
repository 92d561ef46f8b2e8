/*
 * Runs one deferred share-card step on ShareCardActivity, chosen by the action code given at
 * construction. Codes 0 to 4 each have their own branch, and every other code requests a POST
 * share through the view model.
 */
package com.example.relay_apk.ui;

public final class ShareCardRunnable implements Runnable {
    public final int action;
    public final ShareCardActivity activity;

    public ShareCardRunnable(ShareCardActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ShareCardActivity activity = this.activity;
        switch (this.action) {
            case 0:
                // Photos load only for a valid session. An unreadable result calls
                // onPhotoUnreadable, and in either case noPhotos is then set and the share button
                // refreshed.
                if (activity.isSessionValid()) {
                    if (!activity.loadPhotos(false)) {
                        activity.onPhotoUnreadable();
                    }
                    activity.noPhotos = true;
                    activity.updateShareButton();
                    return;
                }
                return;
            case 1:
                activity.updateShareButton();
                return;
            case 2:
                // The automatic action is flagged as consumed before sharing, and the view model
                // is marked ready only when one exists.
                activity.automaticActionConsumed = true;
                SessionViewModel2 viewModel = activity.shareViewModel;
                if (viewModel != null) {
                    viewModel.ready = true;
                }
                activity.findViewById(2131232001).setVisibility(8);
                activity.shareImageToApp(null);
                return;
            case 3:
                activity.layoutPhotoCanvases();
                return;
            case 4:
                activity.layoutHeroPhoto();
                return;
            default:
                activity.shareViewModel.requestShare("POST");
                return;
        }
    }
}
