/*
 * Routes a SharedPreferences change to whichever screen or model registered this listener, and
 * kind selects both the cast of the stored object and the reaction. Most kinds pass their work to
 * the main thread through runOnUiThread or a Handler post. Kinds 2, 4 and 13 change fields on the
 * calling thread, and several kinds ignore every key except the sign-in keys. A kind that does not
 * match the real type of the stored object fails with a ClassCastException at the cast.
 */
package com.example.relay_apk.ui;

import android.content.SharedPreferences;

import app.session.Account;

public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Held as Object because its real type depends on kind.
     */
    public final Object activity;
    public final int kind;

    public PrefsChangeListener(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (kind) {
            case 0:
                CompanionCoachActivity ca = (CompanionCoachActivity) activity;
                ca.runOnUiThread(new CoachActionRunnable(ca, 10));
                return;
            case 1:
                SessionViewModel sv = (SessionViewModel) activity;
                sv.mainHandler.post(new UiActionRunnable(5, sv));
                return;
            case 2:
                // Acts only while the service is unavailable: finishing is set at once, before the
                // dialog runnable is posted.
                HuaweiHealthActivity ha = (HuaweiHealthActivity) activity;
                if (!ha.isServiceAvailable()) {
                    ha.finishing = true;
                    ha.mainHandler.post(new HuaweiHealthDialogRunnable(ha, 0));
                }
                return;
            case 3:
                IndoorGameResultActivity136 igr = (IndoorGameResultActivity136) activity;
                // Besides token and user_id, kind 3 also reacts to a change of client_epoch; every
                // other key is ignored.
                if ("token".equals(key) || "user_id".equals(key) || "client_epoch".equals(key)) {
                    igr.runOnUiThread(new IndoorGameResultRunnable(igr, 2));
                }
                return;
            case 4:
                InviteActivity ia = (InviteActivity) activity;
                Account acc = ia.account;
                // A null account is left alone; only an account that no longer matches the session
                // drops the invite code and closes the screen.
                if (acc != null && !acc.isValidFor(ia.session)) {
                    ia.inviteCode = null;
                    ia.finish();
                }
                return;
            case 5:
                OutdoorPlanActivity op = (OutdoorPlanActivity) activity;
                op.runOnUiThread(new OutdoorPlanRunnable(op, 5));
                return;
            case 6:
                PreWorkoutScheduleActivity pws = (PreWorkoutScheduleActivity) activity;
                pws.runOnUiThread(new PreWorkoutAction(pws, 4));
                return;
            case 7:
                RouteNavigationActivity rna = (RouteNavigationActivity) activity;
                // On the main thread the check runs inline; from any other thread the same check
                // is posted. Either way refreshUi runs on the main looper, and only while the
                // activity is alive and isOwnerCurrent() is false.
                if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                    if (rna.isFinishing() || rna.isDestroyed() || rna.isOwnerCurrent()) return;
                    rna.refreshUi();
                } else {
                    rna.mainHandler.post(() -> {
                        if (rna.isFinishing() || rna.isDestroyed() || rna.isOwnerCurrent()) return;
                        rna.refreshUi();
                    });
                }
                return;
            case 8:
                RunDetailActivity rda = (RunDetailActivity) activity;
                if ("token".equals(key) || "user_id".equals(key)) {
                    rda.runOnUiThread(new RunDetailRunnable(rda, 1));
                }
                return;
            case 9:
                RunPhotoGalleryActivity rpga = (RunPhotoGalleryActivity) activity;
                if ("token".equals(key) || "user_id".equals(key)) {
                    rpga.runOnUiThread(new PhotoGalleryAction(rpga, 2));
                }
                return;
            case 10:
                SaveRunActivity sra = (SaveRunActivity) activity;
                if ("token".equals(key) || "user_id".equals(key)) {
                    sra.runOnUiThread(new SaveRunStepRunnable(sra, 7));
                }
                return;
            case 11:
                SettingsActivity sa = (SettingsActivity) activity;
                // A sign-in change redraws the account status of the settings screen.
                sa.runOnUiThread(sa::refreshStatus);
                return;
            case 12:
                ShareMakerActivity sma = (ShareMakerActivity) activity;
                if ("token".equals(key) || "user_id".equals(key)) {
                    sma.runOnUiThread(new UiActionRunnable(21, sma));
                }
                return;
            case 13:
                SessionViewModel2 sv2 = (SessionViewModel2) activity;
                // Runs only for a started model whose session is no longer ready. Data, error and
                // share target are cleared, and the pending retry is removed so it cannot run
                // against the cleared state. A fresh PublicationState is then published.
                if (sv2.started && !sv2.isSessionReady()) {
                    sv2.resetNeeded = true;
                    sv2.sessionData = null;
                    sv2.sessionError = null;
                    sv2.shareTarget = null;
                    sv2.handler.removeCallbacks(sv2.retryRunnable);
                    PublicationState state = new PublicationState(null, null, false, null, false, false, false);
                    sv2.sessionState.setValue(state);
                }
                return;
            case 14:
                RunRequest rr = (RunRequest) activity;
                rr.mainHandler.post(new UiActionRunnable(23, rr));
                return;
            case 15:
                ShareVideoActivity svi = (ShareVideoActivity) activity;
                if ("token".equals(key) || "user_id".equals(key)) {
                    svi.runOnUiThread(new ShareVideoAction(svi, 9));
                }
                return;
            case 16:
                SportPreflightActivity spa = (SportPreflightActivity) activity;
                spa.runOnUiThread(new SportPreflightActionRunnable(spa, 3));
                return;
            // Kind 17 and any other value not listed above end up here.
            default:
                SportsPlatformsActivity spl = (SportsPlatformsActivity) activity;
                spl.runOnUiThread(new SportsPlatformsRunnable(spl, 4));
        }
    }
}
