/*
 * Handles taps on a leaderboard run entry. Mode 0 opens the report dialog for the run with the
 * current filter owner, and any other mode opens the run's detail screen.
 */
package app.ui4;

import android.content.Intent;

import com.example.relay_apk.ui.RunDetailActivity;

public final class RunClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final LeaderboardFragment fragment;
    public final BindingResult run;

    @Override
    public final void onClick(android.view.View view) {
        switch (mode) {
            case 0:
                fragment.showRunReportDialog(run, (String) fragment.filter.owner);
                break;
            default:
                // Only the detail path checks isReady. The Intent targets RunDetailActivity and
                // carries run.id as the run_id extra.
                if (!fragment.isReady()) {
                    return;
                }
                fragment.S(new Intent(fragment.O(), RunDetailActivity.class).putExtra("run_id", run.id));
                break;
        }
    }

    public RunClickListener(LeaderboardFragment fragment, BindingResult run, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.run = run;
    }
}
