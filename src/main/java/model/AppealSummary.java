package model;

/** The state of an appeal against a leaderboard verdict: its status, id and the reviewer's note. */
public final class AppealSummary {
    public final String status;
    public final long id;
    /** The reviewer's resolution, null while there is none; note is the same text. */
    public final String resolution;
    public final String note;

    public AppealSummary(String status, long id, String resolution) {
        this.status = status;
        this.id = id;
        this.resolution = resolution;
        this.note = resolution;
    }
}
