/*
 * Both kinds do the same thing on the host CoachChatFragment: show the welcome view and restore
 * the saved reply. Kind only records which path posted the task, 0 for an unreadable reply and 1
 * for a request error.
 */
package app.ui4;

/**
 * Puts the coach chat back into its idle state after a failed or unreadable reply.
 */
public final class RetryRunnable implements Runnable {
    public final int kind;
    /**
     * Its host must be a CoachChatFragment; the cast fails for any other host.
     */
    public final JsonResponseCallback source;

    public RetryRunnable(JsonResponseCallback source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CoachChatFragment fragment = (CoachChatFragment) source.host;
                fragment.showWelcome();
                CoachChatFragment.restoreSavedReply(fragment);
                return;
            }
            default: {
                CoachChatFragment fragment = (CoachChatFragment) source.host;
                fragment.showWelcome();
                CoachChatFragment.restoreSavedReply(fragment);
                return;
            }
        }
    }
}
