package app.ui4;

/** One row of a weekly km board: rank, nickname, value and unit, and whether it is the viewer. */
public final class LeaderboardRow {
    public final int rank;
    public final String name;
    public final double score;
    public final String unit;
    public final boolean isSelf;

    public LeaderboardRow(int rank, String nickname, double value, String unit, boolean isMe) {
        this.rank = rank;
        this.name = nickname;
        this.score = value;
        this.unit = unit;
        this.isSelf = isMe;
    }

    /** A row of a board that counts in km. */
    public LeaderboardRow(int rank, String nickname, double value, boolean isMe) {
        this(rank, nickname, value, "km", isMe);
    }
}
