package app.device;

import app.ble.PendingGuard;

// Retry gate; one monitor guards the counters, the readiness flags and the epoch.
public final class RetryGate {
    public long epoch;
    public boolean armed;
    public boolean enabled;
    public boolean abandoned;
    public boolean suspended;
    public boolean hasError;
    public int retryCount;
    public long windowStart;
    public int attempts;
    public long lastTrigger;
    public int windowCount;

    /**
     * Reset disarms and bumps the epoch but keeps retryCount and the trigger window; only activate
     * clears those.
     */
    public final synchronized void reset() {
        epoch++;
        armed = false;
        attempts = 0;
        windowStart = 0L;
    }

    public final synchronized boolean isSuspended() {
        return suspended;
    }

    /**
     * The token must carry the current epoch and armed state. The first match while disarmed arms
     * the gate and bumps the epoch, so the same token cannot match twice.
     */
    public final synchronized boolean acceptToken(PendingGuard g) {
        if (g.counter != epoch || g.active != armed) return false;
        if (!armed) activate();
        return true;
    }

    /**
     * The count rises even when the gate is not ready. After activate, the first two calls can
     * return true and the third returns false.
     */
    public final synchronized boolean shouldRetry() {
        retryCount++;
        return isReady() && retryCount < 3;
    }

    public final synchronized void activate() {
        epoch++;
        armed = true;
        attempts = 0;
        windowStart = 0L;
        retryCount = 0;
        lastTrigger = -1;
        windowCount = 0;
    }

    public final synchronized boolean isReady() {
        return armed && !hasError && !abandoned && enabled && !suspended;
    }

    public final synchronized void clearCounters() {
        attempts = 0;
        windowStart = 0L;
    }

    // Allows at most three triggers per 60 second window.
    public final synchronized boolean allowTrigger(long now) {
        if (!isReady() || now < 0) return false;
        // A backwards clock or 60 seconds since the window opened starts a new window. Triggers at
        // 0, 10 and 20 seconds pass, 30 is refused, and 60 opens a new window.
        if (lastTrigger < 0 || now < lastTrigger
                || now - lastTrigger >= 60000L) {
            lastTrigger = now;
            windowCount = 0;
        }
        return ++windowCount <= 3;
    }

    /** Set while a new glasses session is awaited after the link came up. */
    public boolean awaitingSession;
    /** Set when the HUD should be shown again once the session is there. */
    public boolean showRequested;

    public final synchronized boolean isAwaitingSession() {
        return awaitingSession;
    }

    public final synchronized void setAwaitingSession(boolean value) {
        awaitingSession = value;
    }

    /** The link came back: await the new glasses session and show the HUD again once it is there. */
    public final synchronized void onLinkRestored() {
        awaitingSession = true;
        showRequested = true;
    }

    public final synchronized boolean isShowRequested() {
        return showRequested;
    }

    public final synchronized void setSuspended(boolean value) {
        suspended = value;
    }
}
