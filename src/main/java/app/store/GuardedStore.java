package app.store;

import app.sync.GuardedSection;

/** A store that runs work while holding its guard (a database transaction). */
public interface GuardedStore {
    Object runGuarded(GuardedSection section);
}
