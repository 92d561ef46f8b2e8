package app.device;

public final class RouteState {
    public RouteEntry current;
    public RouteEntry pending;
    public RouteEntry fallback;
    public String routeKey;
    public long epoch;
    public long lastUpdate;
    public boolean dirty;
    /** While set, a pending route is neither promoted nor dropped. */
    public boolean paused;

    public static boolean isWithinWindow(long time, long now) {
        // true when time is non-negative, not after now, and at most 10,000 ms before now.
        return time >= 0 && now >= time && now - time <= 10000;
    }

    // A route key change clears the pending and fallback entries.
    public synchronized void setRouteKey(String key) {
        if (routeKey == null ? key != null : !routeKey.equals(key)) {
            routeKey = key;
            pending = null;
            fallback = null;
        }
    }

    // Clears everything once the current entry is 3 s old, and a ready pending entry outside its 10 s window.
    public synchronized void expire(long now) {
        // Also clears everything when now is earlier than expiresAt.
        if (current != null && (now < current.expiresAt || now - current.expiresAt >= 3000)) {
            fallback = null; pending = null; current = null; dirty = true;
        }
        // Only ready pending entries expire here.
        if (!paused && pending != null && pending.ready && !isWithinWindow(pending.time, now)) {
            pending = null;
        }
    }

    // Text of the pending entry if it belongs to the selected route, else "route_blank".
    public synchronized String resolveRoute(long now) {
        expire(now);
        // A null routeKey never matches, so the result is "route_blank".
        return pending != null && pending.key.equals(routeKey) ? pending.text : "route_blank";
    }

    // Id of the current entry, or -1 if there is none.
    public synchronized long getCurrentId() {
        return current == null ? -1 : current.id;
    }

    // Clears all entries when the current one has the given id.
    public synchronized void clearIfMatches(long id) {
        // Clears all entries and sets dirty.
        if (current != null && current.id == id) {
            fallback = null; pending = null; current = null; dirty = true;
        }
    }

    /** The activity session the route belongs to; null once that session is gone. */
    public String activitySessionId;

    public synchronized void setActivitySessionId(String sessionId) {
        activitySessionId = sessionId;
    }

    // The entry shown now.
    public synchronized RouteEntry currentState() {
        return current;
    }

    // Shows entry as the current route and marks the state for a redraw.
    public synchronized void publish(RouteEntry entry) {
        current = entry;
        dirty = true;
    }

    // Starts a new epoch and clears all state.
    public synchronized void reset() {
        epoch++;
        routeKey = null;
        fallback = null;
        pending = current = null;
        // Unlike the clears above, reset leaves dirty false.
        lastUpdate = -1000;
        dirty = false;
    }
}
