package runEndTime;

/** The outcome of storing an accepted plan session: its start fingerprint (or null) and whether the local copy was saved. */
public final class Leaderboard {
    public final Object value;
    public final boolean flag;

    public Leaderboard(Object value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }
}
