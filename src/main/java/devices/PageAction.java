package devices;

/** A switch a device settings page asked for; page is that page, told the outcome (TaggedRunnable 2/3). */
public final class PageAction {
    public final Object page;

    public PageAction(Object page) {
        this.page = page;
    }
}
