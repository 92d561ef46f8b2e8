/*
 * Runs one of several cloud route library actions, chosen by the mode fixed at construction:
 * opening the local route library, opening login, loading the initial routes, opening the system
 * file picker, checking the selected route file, or reading the next page. The last two hand work
 * to the activity's runNetworkTask as a status text, a background task and a follow-up
 * CloudRouteLibraryTask. The guarded modes read the activity's busy, loaded, selection and paging
 * state at run time. When that state does not allow the action, they return without any message.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import cloud.NextPageTask;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class CloudRouteLibraryTask2 implements Runnable {
    public final CloudRouteLibraryActivity activity;
    public CloudRouteLibraryTask2(CloudRouteLibraryActivity activity,  int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    /**
     * Values 0 to 4 pick their own case. Any other value, negatives included, runs the next-page
     * branch.
     */
    public final int mode;

    @Override
    public void run() {
        switch (mode) {
            case 0:
                {
                    CloudRouteLibraryActivity activity = this.activity;
                    activity.startActivity(new Intent(activity, RouteLibraryActivity.class));
                    break;
                }
            case 1:
                {
                    CloudRouteLibraryActivity activity = this.activity;
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    break;
                }
            case 2:
                {
                    this.activity.loadInitialRoutes();
                    break;
                }
            case 3:
                {
                    CloudRouteLibraryActivity activity = this.activity;
                    // The picker opens only when the cloud is available, no other request is busy
                    // and the first load has finished. Otherwise the tap is ignored.
                    if (!activity.isCloudAvailable() || activity.busy || !activity.loaded) {
                        break;
                    }
                    Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*");
                    try {
                        // The activity's result handling must check for the same request code,
                        // 1814, to receive the chosen document.
                        activity.startActivityForResult(picker, 1814);
                    } catch (Exception exception) {
                        // If no app can handle ACTION_OPEN_DOCUMENT, the start call throws. The
                        // status line then points the user to the local route library instead of
                        // the screen failing.
                        activity.statusView.setText(LanguageStrings.localize(LanguageText.app, "无法打开系统文件选择器，请从本地路线库选择 路线文件。"));
                    }
                    break;
                }
            case 4:
                {
                    CloudRouteLibraryActivity activity = this.activity;
                    if (!activity.loaded || !activity.isSelectionValid()) {
                        break;
                    }
                    // The selection is read here, at tap time, so the background check works on
                    // these values even if the activity's fields change later.
                    String kind = activity.selectionKind;
                    String routeId = activity.selectionValue;
                    String fingerprint = activity.uploadId;
                    activity.runNetworkTask("正在本机检查所选路线文件…",
                            new RouteFileTask(activity, kind, routeId, fingerprint),
                            new CloudRouteLibraryTask(activity, 8));
                    break;
                }
            default:
                {
                    CloudRouteLibraryActivity activity = this.activity;
                    if (!activity.loaded || !activity.hasMore) {
                        break;
                    }
                    // The offset is captured now for the same reason, so the page that is
                    // requested is the one current at the tap.
                    int nextPage = activity.nextOffset;
                    activity.runNetworkTask("正在读取下一页…",
                            new NextPageTask(nextPage, activity),
                            new CloudRouteLibraryTask(activity, 1));
                    break;
                }
        }
    }
}
