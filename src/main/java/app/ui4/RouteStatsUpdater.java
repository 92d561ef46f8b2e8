package app.ui4;

import android.content.Context;
import android.widget.TextView;

import app.achievements.AppSupport;
import app.session.SessionManager;

public final class RouteStatsUpdater implements Runnable {
    public final ProfileFragment profileFragment;
    public final long timestamp;
    public final String key;
    public final Context context;
    public final TextView countView;
    public final int count;
    public final TextView summaryView;
    public final int total;
    public RouteStatsUpdater(ProfileFragment profileFragment, long timestamp, String key, Context context, TextView countView, int count, TextView summaryView, int total) {
        this.timestamp = timestamp;
        this.key = key;
        this.context = context;
        this.countView = countView;
        this.count = count;
        this.summaryView = summaryView;
        this.total = total;
        this.profileFragment = profileFragment;
    }
    @Override public final void run() {
        ProfileFragment f = this.profileFragment;
        // Counts are written only if photoSeq still equals the id captured with this task and
        // the key is still the current user; otherwise a late result is dropped.
        long current = f.photoSeq;
        if (timestamp == current && AppSupport.isCurrentUser(new SessionManager(context), key)) {
            countView.setText(String.valueOf(count));
            // The format gets count and then total, for example 3 and 10.
            summaryView.setText(f.getString(2131820944, count, total));
        }
    }
}
