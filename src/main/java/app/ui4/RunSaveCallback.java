/*
 * Holds the details of one run record. When a result arrives, it schedules a StartRunTask on the
 * UI thread with those details plus the result and the auto-start flag.
 */
package app.ui4;

import android.app.Activity;
import android.view.View;

import app.session.Account;

public final class RunSaveCallback {
    public final SportHomeFragment fragment;
    public final View anchorView;
    public final long startedAt;
    public final long endedAt;
    public final String note;
    public final String title;
    public final boolean isManual;
    public final Account session;

    public RunSaveCallback(SportHomeFragment fragment, View anchorView, long startedAt, long endedAt, String note, String title, boolean isManual, Account session) {
        this.fragment = fragment;
        this.anchorView = anchorView;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.note = note;
        this.title = title;
        this.isManual = isManual;
        this.session = session;
    }

    public final void postResult(Integer result, boolean autoStart) {
        Activity activity = fragment.k();
        // When the fragment has no activity, the result is dropped.
        if (activity != null) {
            // isManual fills StartRunTask's checkAuth slot, and result fills its heartRate slot.
            activity.runOnUiThread(new StartRunTask(fragment, anchorView, startedAt, endedAt, note, title, result, autoStart, isManual, session));
        }
    }
}
