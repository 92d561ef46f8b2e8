package app.sport;

/**
 * A stored route's sport and whether it is still a draft; a null activity means unclaimed.
 */
public final class ActivityChoice {
    public final String activity;
    public final boolean draft;

    public ActivityChoice(String activity, boolean draft) {
        this.activity = activity;
        this.draft = draft;
    }
}
