/*
 * When run, hands the message fixed at construction to the leaderboard's updatePublicButton,
 * whatever kind was given.
 */
package app.ui4;

/** Kind 3: the leaderboard's public-status line shows message. */
public final class StatusMessageTask implements Runnable {
    public final LeaderboardFragment fragment;
    public final String message;
    public final int kind;

    public StatusMessageTask(LeaderboardFragment fragment, String message, int kind) {
        this.fragment = fragment;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        fragment.updatePublicButton(message);
    }
}
