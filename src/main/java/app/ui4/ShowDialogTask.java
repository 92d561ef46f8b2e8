/*
 * Runnable that, if expectedId still equals the ProfileFragment's growthSeq, passes the anchor
 * view and three localized strings to bindHeader; the two modes differ only in the body string.
 */
package app.ui4;

import android.view.View;

import app.achievements.WeeklyDraftHolder;

import com.example.relay_apk.R;

public final class ShowDialogTask implements Runnable {
    public final int mode;
    public final WeeklyDraftHolder holder;
    public final long expectedId;
    public final View anchor;

    public ShowDialogTask(WeeklyDraftHolder holder, long expectedId, View anchor, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.expectedId = expectedId;
        this.anchor = anchor;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                // holder.weekStart must be a ProfileFragment or the cast throws; a growthSeq that
                // has moved on since this task was created means nothing is bound.
                ProfileFragment fragment = (ProfileFragment) holder.weekStart;
                if (expectedId == fragment.growthSeq)
                    ProfileFragment.bindHeader(
                            anchor,
                            fragment.getString(R.string.profile_generate_failed_title),
                            fragment.getString(R.string.profile_generate_failed_body),
                            fragment.getString(R.string.confirm)
                    );
            }
            // Modes other than 0 use the no-draft body text instead of the generic failure body.
            default -> {
                ProfileFragment fragment = (ProfileFragment) holder.weekStart;
                if (expectedId == fragment.growthSeq)
                    ProfileFragment.bindHeader(
                            anchor,
                            fragment.getString(R.string.profile_generate_failed_title),
                            fragment.getString(R.string.profile_generate_failed_no_draft),
                            fragment.getString(R.string.confirm)
                    );
            }
        }
    }
}
