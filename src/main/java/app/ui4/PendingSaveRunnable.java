/*
 * Resends a pending coach-chat turn in two steps. The kind-0 runnable from the first constructor
 * only posts a kind-1 copy to the fragment through runOnUi with timeoutMs. The kind-1 copy marks
 * the fragment as sending, shows a typing indicator, clears the input if it still holds code, and
 * calls resendPending. The two constructors differ only in argument order, and that order is what
 * sets kind.
 */
package app.ui4;

import app.plan.PendingCoachChat;
import work.scheduler.TimedCallback;

import org.json.JSONObject;

/**
 * Kind 0 reposts a kind-1 runnable to the coach chat's UI; kind 1 resends the
 * pending turn unless a send is already in progress.
 */
public final class PendingSaveRunnable implements Runnable {
    public final int kind;
    public final TimedCallback owner;
    public final long timeoutMs;
    public final String code;
    public final JSONObject payload;
    public final PendingCoachChat store;

    public PendingSaveRunnable(TimedCallback owner, long timeoutMs, String code, JSONObject payload, PendingCoachChat store) {
        this.kind = 0;
        this.owner = owner;
        this.timeoutMs = timeoutMs;
        this.code = code;
        this.payload = payload;
        this.store = store;
    }

    public PendingSaveRunnable(TimedCallback owner, String code, JSONObject payload, long timeoutMs, PendingCoachChat store) {
        this.kind = 1;
        this.owner = owner;
        this.code = code;
        this.payload = payload;
        this.timeoutMs = timeoutMs;
        this.store = store;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                TimedCallback callback = this.owner;
                ((CoachChatFragment) callback.getOwner()).runOnUi(new PendingSaveRunnable(callback, this.code, this.payload, this.timeoutMs, this.store), this.timeoutMs);
                return;
            }
            default: {
                TimedCallback callback = this.owner;
                CoachChatFragment fragment = (CoachChatFragment) callback.getOwner();
                // A run that finds sending already set does nothing, so queued copies cannot start
                // a second send.
                if (fragment.sending) {
                    return;
                }
                fragment.refreshMemoryStatus();
                fragment.sending = true;
                fragment.addTypingIndicator();
                String draft = fragment.inputView.getText().toString();
                String code = this.code;
                // The input is cleared only when its text still equals code, so a draft the user
                // has since changed is kept.
                if (draft.equals(code)) {
                    fragment.inputView.setText("");
                }
                ((CoachChatFragment) callback.getOwner()).resendPending(payload, code, this.timeoutMs, this.store);
                return;
            }
        }
    }
}
