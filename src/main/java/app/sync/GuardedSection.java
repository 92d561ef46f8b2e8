package app.sync;

/** Work that runs while the event store's guard is held, giving its result. */
public interface GuardedSection {
    Object execute();
}
