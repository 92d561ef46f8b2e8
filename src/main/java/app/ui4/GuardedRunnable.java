package app.ui4;

/**
 * Runs action only while its owner still matches the state captured at creation; otherwise the
 * action is silently skipped.
 */
public final class GuardedRunnable implements Runnable {
        public final int mode;
        public final CoachChatFragment owner;
        public final long expectedSessionId;
        public final Runnable action;

        public GuardedRunnable(CoachChatFragment owner, long expectedSessionId, Runnable action, int mode) {
            this.mode = mode;
            this.owner = owner;
            this.expectedSessionId = expectedSessionId;
            this.action = action;
        }

        @Override public final void run() {
            switch (mode) {
                case 0: {
                    CoachChatFragment owner = this.owner;
                    // Every condition must hold: view present, same session epoch, a chat session
                    // valid for the current client, and an active session.
                    if (owner.isAdded() && owner.getView() != null && expectedSessionId == owner.sessionEpoch && owner.chatSession != null && owner.chatSession.isValidFor(owner.chatClient) && owner.isSessionActive()) action.run();
                    return;
                }
                default:
                if (owner.isCurrentRequest(expectedSessionId)) action.run();
                return;
            }
        }
    }
