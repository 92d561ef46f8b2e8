package routeProgressM;

/** How many events of one log source were dropped for one reason. */
public final class DropRecord {
    public final long eventsDroppedCount;
    public final DropReason reason;

    public DropRecord(long eventsDroppedCount, DropReason reason) {
        this.eventsDroppedCount = eventsDroppedCount;
        this.reason = reason;
    }
}
