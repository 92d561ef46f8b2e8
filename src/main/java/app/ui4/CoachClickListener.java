/*
 * Starts a coach chat action for one item when tapped, unless the fragment is already sending, by
 * passing the captured title, coachId and status view to a DispatchRunnable with mode 5.
 */
package app.ui4;

import android.view.View;
import android.widget.TextView;

import com.example.relay_apk.ui.DispatchRunnable;

public final class CoachClickListener implements View.OnClickListener {
    public final CoachChatFragment fragment;
    public final String title;
    public final long coachId;
    public final TextView statusView;

    @Override
    public final void onClick(View view) {
        CoachChatFragment coachFragment = fragment;
        // 正在发送时忽略点击
        if (coachFragment.sending) {
            return;
        }
        TextView statusView = this.statusView;
        String title = this.title;
        long coachId = this.coachId;
        // The runnable is not run here but handed to runWhenReady under the "ai_coach" key.
        coachFragment.runWhenReady("ai_coach",
                new DispatchRunnable(coachFragment, title, coachId, statusView, 5));
    }

    public CoachClickListener(CoachChatFragment fragment, String title, long coachId, TextView statusView) {
        this.fragment = fragment;
        this.title = title;
        this.coachId = coachId;
        this.statusView = statusView;
    }
}
