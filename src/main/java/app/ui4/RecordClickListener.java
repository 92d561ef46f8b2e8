package app.ui4;

import android.content.Intent;
import android.view.View;

import com.example.relay_apk.ui.RunDetailActivity;

/**
 * A record left out of the leaderboard, chosen by kind: 0 opens the appeal dialog for it, 1 opens
 * the run's detail.
 */
public final class RecordClickListener implements View.OnClickListener {
    public final LeaderboardFragment fragment;
    public final BindingResult record;
    public final int kind;

    public RecordClickListener(LeaderboardFragment fragment, BindingResult record, int kind) {
        this.fragment = fragment;
        this.record = record;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (!fragment.isReady()) return;
        if (kind == 0) {
            fragment.showRunReportDialog(record, "exclusions");
        } else {
            fragment.S(new Intent(fragment.O(), RunDetailActivity.class).putExtra("run_id", record.runId));
        }
    }
}
