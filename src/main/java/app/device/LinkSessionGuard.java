package app.device;

import com.qualerix.cxr.link.CXRLink;

/**
 * Generation rises on every attach and detach, so a callback holding an older number fails
 * matchesGeneration.
 */
public final class LinkSessionGuard {
    public CXRLink link;
    public boolean active;
    public boolean stopped;
    public boolean linked;
    public boolean started;
    public boolean retrying;
    public boolean waiting;
    public boolean sent;
    public boolean notified;
    public long generation;
    public long lastEpoch;
    /** A layout update is posted but not yet sent; one was sent and its receipt is awaited. */
    public boolean updatePending;
    public boolean awaitingUpdate;
    /** A receipt came while another update was pending; a receipt was counted (updateCount). */
    public boolean updateQueued;
    public boolean updateReceived;
    public long updateCount;

    public final synchronized void attach(CXRLink attached) {
        link = attached;
        // Attach clears every flag; active, stopped and started must all be set again before
        // isReady returns true.
        active = stopped = linked = started = false;
        resetFlags();
        generation++;
    }

    public final synchronized boolean isReady(Object candidate) {
        return isCurrentLink(candidate) && active && stopped && started;
    }

    public final void resetFlags() {
        retrying = waiting = sent = notified = false;
        updatePending = awaitingUpdate = updateQueued = updateReceived = false;
    }

    /**
     * Detach keeps the link, active and stopped; only a later attach replaces the link.
     */
    public final synchronized void detach(Object candidate) {
        if (!isCurrentLink(candidate)) return;
        started = linked = false;
        resetFlags();
        generation++;
    }

    public final synchronized boolean detachIfGeneration(long candidate, Object object) {
        if (!matchesGeneration(candidate, object)) return false;
        detach(object);
        return true;
    }

    public final synchronized boolean matchesGeneration(long candidate, Object object) {
        return isCurrentLink(object) && generation == candidate;
    }

    public final synchronized boolean isCurrentLink(Object candidate) {
        // Compares by identity. A null candidate never matches, even when no link is attached.
        return candidate != null && candidate == link;
    }

    // Returns -1 when the object is not the current link.
    public final synchronized long currentGeneration(Object object) {
        return isCurrentLink(object) ? generation : -1;
    }
}
