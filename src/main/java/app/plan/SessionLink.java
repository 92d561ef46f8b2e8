package app.plan;

public final class SessionLink {
    public final String key;
    public final String title;
    public final PlanSource targets;
    /**
     * The constructor takes title before key, the reverse of the field order.
     */
    public SessionLink(String title, String key, PlanSource targets) {
        this.title = title;
        this.key = key;
        this.targets = targets;
    }
}
