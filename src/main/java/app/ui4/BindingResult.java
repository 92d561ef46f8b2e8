package app.ui4;

import model.AppealSummary;

/**
 * The server's verdict on one uploaded run for the leaderboard: whether it counts, and if not the
 * reason code and text, whether it may be appealed and the appeal so far. The screens read some
 * values under other names (runId and playerId are the id, title the name, distanceMeters the
 * distance, retained the included flag, text and reasonText the reason, review the appeal).
 */
public final class BindingResult {
    public final long id;
    public final long runId;
    public final long playerId;
    public final String name;
    public final String title;
    public final Double distance;
    public final Double distanceMeters;
    public final boolean included;
    public final boolean retained;
    public final boolean optedIn;
    public final String reasonCode;
    public final String reason;
    public final String text;
    public final String reasonText;
    public final boolean appealable;
    public final AppealSummary appeal;
    public final AppealSummary review;
    /** The server answered that the run was deleted there (from another device). */
    public boolean deleted;

    public BindingResult(long id, String name, Double distance, boolean included, boolean optedIn,
                         String reasonCode, String reason, boolean appealable, AppealSummary appeal) {
        this.id = id;
        this.runId = id;
        this.playerId = id;
        this.name = name;
        this.title = name;
        this.distance = distance;
        this.distanceMeters = distance;
        this.included = included;
        this.retained = included;
        this.optedIn = optedIn;
        this.reasonCode = reasonCode;
        this.reason = reason;
        this.text = reason;
        this.reasonText = reason;
        this.appealable = appealable;
        this.appeal = appeal;
        this.review = appeal;
    }
}
