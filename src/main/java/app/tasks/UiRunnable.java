package app.tasks;

import app.session.Account;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.sync.PendingRunUploader;
import com.example.relay_apk.ui.RouteDownloadCallback;
import com.example.relay_apk.ui.RunActivity;
import com.example.relay_apk.ui.SaveRunActivity;

/**
 * Work posted to a screen's UI thread; kind picks it. Kind 20: the run a save screen loaded for
 * upload is shown as syncing and handed to the pending-run uploader, while the screen and the
 * account it was loaded for are still current. Kind 19: a followed route's download status shows on
 * the run screen while that route is still the one followed.
 */
public final class UiRunnable implements Runnable {
    public final Object target;
    public final Object value;
    public final Object extra;
    public final int kind;

    public UiRunnable(Object target, Object value, Object extra, int kind) {
        this.target = target;
        this.value = value;
        this.extra = extra;
        this.kind = kind;
    }

    public UiRunnable(Object target, int kind, Object value) {
        this(target, value, null, kind);
    }

    @Override
    public void run() {
        if (kind == 19) {
            RouteDownloadCallback callback = (RouteDownloadCallback) target;
            if (callback.isCurrent()) RunActivity.statusText(callback.activity).setText((String) value);
            return;
        }
        SaveRunActivity activity = (SaveRunActivity) target;
        RunEntity entity = (RunEntity) value;
        Account account = (Account) extra;
        if (!activity.isSessionActive() || account == null || !account.isValid(activity.session)) return;
        activity.updateSyncBanner(entity);
        PendingRunUploader.enqueueOnce(activity.getApplicationContext());
    }
}
