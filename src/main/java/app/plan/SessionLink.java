package app.plan;

public final class SessionLink {
    public final String key;
    public final String title;
    public final PlanSource targets;
    // Stage readers take the first argument as the stage type and the targets as its target.
    public final String type;
    public final PlanSource target;
    /**
     * The constructor takes title before key, the reverse of the field order.
     */
    public SessionLink(String title, String key, PlanSource targets) {
        this.title = title;
        this.key = key;
        this.targets = targets;
        this.type = title;
        this.target = targets;
    }
}
