package app.workout;

/** One kind of workout the picker offers: its key, name, one-line subtitle, icon and guide text. */
public final class ActivityType {
    public final String key;
    public final String label;
    public final String subtitle;
    public final String emoji;
    /** Time and cadence count, not pace or distance. */
    public final boolean durationBased;
    public final String description;

    public ActivityType(String key, String label, String subtitle, String emoji, boolean durationBased, String description) {
        this.key = key;
        this.label = label;
        this.subtitle = subtitle;
        this.emoji = emoji;
        this.durationBased = durationBased;
        this.description = description;
    }
}
