/*
 * Wraps a Runnable with a staleness check: run() reads the owner's current state, compares it with
 * the value captured in expectedSessionId, and also with the account for the leaderboard, and
 * calls action only on a match. The first constructor leaves account null; the second stores an
 * int request number. The owner is cast according to mode, so mode must match the owner's real
 * class or run() throws ClassCastException.
 */
package app.ui4;

/**
 * Runs action only while its owner still matches the state captured at creation; otherwise the
 * action is silently skipped. Modes 0 and 1: the coach chat; 4: the leaderboard (account and
 * request); 7: the sports overview (request).
 */
public final class GuardedRunnable implements Runnable {
        public final int mode;
        public final Object owner;
        /**
         * Holds a session epoch, a request number or a refresh counter depending on mode; the
         * second constructor widens its int into this long.
         */
        public final long expectedSessionId;
        public final Runnable action;
        public final app.session.Account account;

        public GuardedRunnable(Object owner, long expectedSessionId, Runnable action, int mode) {
            this.mode = mode;
            this.owner = owner;
            this.expectedSessionId = expectedSessionId;
            this.action = action;
            this.account = null;
        }

        public GuardedRunnable(Object owner, app.session.Account account, int requested, Runnable action, int mode) {
            this.mode = mode;
            this.owner = owner;
            this.expectedSessionId = requested;
            this.action = action;
            this.account = account;
        }

        @Override public final void run() {
            switch (mode) {
                case 0: {
                    CoachChatFragment owner = (CoachChatFragment) this.owner;
                    // Any bump of sessionEpoch, such as the one made when the chat shuts down,
                    // makes this check fail and drops the action.
                    if (owner.isAdded() && owner.getView() != null && expectedSessionId == owner.sessionEpoch && owner.chatSession != null && owner.chatSession.isValidFor(owner.chatClient) && owner.isSessionActive()) action.run();
                    return;
                }
                case 4: {
                    // The long is narrowed back to int, matching the int the second constructor
                    // stored.
                    if (((LeaderboardFragment) owner).isCurrent(account, (int) expectedSessionId)) action.run();
                    return;
                }
                case 7: {
                    SportsOverviewFragment overview = (SportsOverviewFragment) owner;
                    // The overview bumps refreshCounter on each resume and on view destruction, so
                    // an action captured under counter 3 is dropped once the counter reads 4.
                    if (overview.isStateCurrent() && expectedSessionId == overview.refreshCounter) action.run();
                    return;
                }
                default:
                // Any mode other than 0, 4 and 7 uses the chat's request check.
                if (((CoachChatFragment) owner).isCurrentRequest(expectedSessionId)) action.run();
                return;
            }
        }
    }
