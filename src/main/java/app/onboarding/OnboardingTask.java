package app.onboarding;

/** One of the newcomer tasks: its kind ("profile", "device", "run"), texts and whether it is done. */
public final class OnboardingTask {
    public final String kind;
    public final String title;
    public final String subtitle;
    public final boolean done;

    public OnboardingTask(String kind, String title, String subtitle, boolean done) {
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.done = done;
    }
}
