/*
 * Updates one row of a ProfileFragment host when run, and does nothing if host.isStillCurrent
 * reports that the row no longer shows the same start, end, sport type and query. Variant 0 sets
 * the shared flag and binds a summary labelled with the prefix plus an optional suffix. Variant 1
 * hides the row's loading indicator and writes the prefix and a status text. Variant 1 reads the
 * flag that variant 0 sets, so a summary bound first changes which status it picks.
 */
package app.ui4;

import android.view.View;
import android.widget.TextView;

import app.data.StatsHelper;

import com.example.relay_apk.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Deferred update for one history row. Constructor chosen decides the variant, and run casts
 * target to match: StatsHelper.Summary for variant 0, TextView for variant 1.
 */
public final class HistoryRowTask implements Runnable {
    public final StatsCallback owner;
    public final View targetView;
    public final long startTime, endTime;
    public final String sportType;
    public final String queryText;
    public final Object target;
    public final String prefix;

    /**
     * Shared by tasks for the same row; only variant 0 sets it.
     */
    public final AtomicBoolean flag;
    public final boolean showLabel;
    public final int variant;

    /** Variant 0 constructor: (owner, row, start, end, sport, query, flag, summary target, prefix, showLabel) */
    public HistoryRowTask(StatsCallback owner, View targetView, long startTime, long endTime, String sportType,
        String queryText, AtomicBoolean flag, StatsHelper.Summary target, String prefix, boolean showLabel) {
        variant = 0;
        this.owner = owner;
        this.targetView = targetView;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sportType = sportType;
        this.queryText = queryText;
        this.flag = flag;
        this.target = target;
        this.prefix = prefix;
        this.showLabel = showLabel;
    }

    /** Variant 1 constructor: (owner, row, start, end, sport, query, text view, prefix, flag, showLabel) */
    public HistoryRowTask(StatsCallback owner, View targetView, long startTime, long endTime, String sportType,
        String queryText, TextView target, String prefix, AtomicBoolean flag, boolean showLabel) {
        variant = 1;
        this.owner = owner;
        this.targetView = targetView;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sportType = sportType;
        this.queryText = queryText;
        this.target = target;
        this.prefix = prefix;
        this.flag = flag;
        this.showLabel = showLabel;
    }

    @Override
    public void run() {
        if (variant == 0) {
            ProfileFragment host = owner.host;
            // Skips a stale row before touching the flag, so a discarded summary leaves the flag
            // unchanged.
            if (!host.isStillCurrent(targetView, startTime, endTime, sportType, queryText)) return;
            flag.set(true);
            host.bindSummary(targetView, (StatsHelper.Summary) target,
                prefix + (showLabel ? host.q(2131821177) : ""));
        } else {
            ProfileFragment host = owner.host;
            if (!host.isStillCurrent(targetView, startTime, endTime, sportType, queryText)) return;
            targetView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            // Uses one resource when the flag is unset and showLabel is false, and the other in
            // every other case.
            String status = host.q(!flag.get() && !showLabel ? 2131821185 : 2131821184);
            ((TextView) target).setText(prefix + status);
        }
    }
}
