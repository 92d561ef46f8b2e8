package leaderboard;

import java.util.List;

/** A parsed board: its kind, its rows in order and whether the viewer takes part in it. */
public final class Leaderboard {
    public final int kind;
    public final List entries;
    public final boolean hasFollowees;

    public Leaderboard(int kind, List entries, boolean hasFollowees) {
        this.kind = kind;
        this.entries = entries;
        this.hasFollowees = hasFollowees;
    }
}
