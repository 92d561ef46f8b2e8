/*
 * Holds the metadata of one session and hands out session numbers, with both methods synchronized
 * on the slot. beginSession validates first, then clears the old session and stores the new one,
 * so a rejected request leaves the previous session in place.
 */
package app.device;

import app.workout.VirtualRunReport;

public final class SessionSlot {
    public VirtualRunReport owner;
    public String sessionKey;
    public long sessionCount;
    public long currentSession;
    public String deviceName;
    public String label;
    public long startedAt;

    // Returns the new session number, or 0 when the metadata is incomplete.
    public final synchronized long beginSession(VirtualRunReport owner,
                                                String sessionKey,
                                                long playbackSeq,
                                                long activitySeq,
                                                String name,
                                                String deviceName,
                                                String label,
                                                long startedAt,
                                                boolean paused) {
        // Any failed check returns 0 before touching state; e.g. playbackSeq 0, an empty label or
        // paused true each reject the request.
        if (sessionKey == null || !sessionKey.equals(name)
                || sessionKey.length() > 128
                || playbackSeq <= 0 || activitySeq <= 0
                || deviceName == null || deviceName.isEmpty()
                || label == null || label.isEmpty()
                || startedAt < 0 || paused) return 0L;
        clearSession();
        this.owner = owner;
        this.sessionKey = sessionKey;
        this.deviceName = deviceName;
        this.label = label;
        this.startedAt = startedAt;
        // Wraps from Long.MAX_VALUE to 1 rather than going negative, so 0 stays the rejection
        // value.
        sessionCount = sessionCount == Long.MAX_VALUE
                ? 1L : sessionCount + 1L;
        return currentSession = sessionCount;
    }

    /**
     * sessionCount is left alone, so numbering continues after a clear.
     */
    public final synchronized void clearSession() {
        owner = null;
        sessionKey = label = deviceName = null;
        currentSession = startedAt = 0L;
    }
}
