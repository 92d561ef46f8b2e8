/*
 * Calls AchievementsFragment.showLoadFailure with the given view, casting the holder's weekStart
 * field to AchievementsFragment; every mode takes this same path, so mode does not change the
 * outcome.
 */
package app.ui4;

import android.view.View;

import app.achievements.WeeklyDraftHolder;

public final class ViewPostTask implements Runnable {
    public final int mode;
    public final WeeklyDraftHolder holder;
    public final View view;

    public ViewPostTask(WeeklyDraftHolder holder, View view, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AchievementsFragment.showLoadFailure((AchievementsFragment) this.holder.weekStart, this.view);
                return;
            default:
                AchievementsFragment.showLoadFailure((AchievementsFragment) this.holder.weekStart, this.view);
                return;
        }
    }
}
