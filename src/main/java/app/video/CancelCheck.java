/*
 * A cancellation predicate that captures an owner, a request timestamp and a kind, and reports
 * true when that request is no longer current for the owner. Kinds 0 to 4 expect a
 * MapExportViewModel and also cancel once it has no valid map. Any other kind expects a
 * TimedCallback whose owner is a CoachChatFragment, and checks only the request.
 */
package app.video;

import app.ui4.CoachChatFragment;
import work.scheduler.TimedCallback;

import java.util.function.BooleanSupplier;

public final class CancelCheck implements BooleanSupplier {
    /**
     * Picks the branch in getAsBoolean, so it fixes which type owner must be; a mismatch fails
     * with ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final long timestamp;

    public CancelCheck(Object owner, long timestamp, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.timestamp = timestamp;
    }

    // Returns true once the work tied to the timestamp should stop.
    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0:
                return !((MapExportViewModel) owner).isCurrentRequest(timestamp)
                        || !((MapExportViewModel) owner).hasValidMap();
            case 1:
                return !((MapExportViewModel) owner).isCurrentRequest(timestamp)
                        || !((MapExportViewModel) owner).hasValidMap();
            case 2:
                return !((MapExportViewModel) owner).isCurrentRequest(timestamp)
                        || !((MapExportViewModel) owner).hasValidMap();
            case 3:
                return !((MapExportViewModel) owner).isCurrentRequest(timestamp)
                        || !((MapExportViewModel) owner).hasValidMap();
            case 4:
                return !((MapExportViewModel) owner).isCurrentRequest(timestamp)
                        || !((MapExportViewModel) owner).hasValidMap();
            default:
                return !((CoachChatFragment) ((TimedCallback) owner).getOwner()).isCurrentRequest(timestamp);
        }
    }
}
