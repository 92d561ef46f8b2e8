package app.ui4;

import android.view.View;

/**
 * The coach chat's small buttons, chosen by kind: 0 the AI memory badge checks the memory state
 * again; 2 the meal button estimates the meal typed in the input; 3 the camera button picks a
 * meal photo. Both meal actions pass the paid AI check first.
 */
public final class ChatButtonListener implements View.OnClickListener {
    public final CoachChatFragment fragment;
    public final int kind;

    public ChatButtonListener(CoachChatFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                fragment.refreshMemoryStatus();
                return;
            case 2:
                if (fragment.inputView == null || fragment.sending) return;
                fragment.runWhenReady("ai_coach",
                        new InputSubmitTask(fragment, fragment.inputView.getText().toString(), 0));
                return;
            default:
                if (fragment.sending || fragment.activityLauncher == null) return;
                fragment.runWhenReady("ai_coach", () -> fragment.activityLauncher.a("image/*"));
        }
    }
}
