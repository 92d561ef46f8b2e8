/*
 * Immutable result that holds an advisory flag, a low and high score that may each be null, and
 * notes as a read-only view of the caller's list, which must be non-null.
 */
package app.plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdjustmentResult {
    public final boolean advisory;
    public final Integer scoreLow;
    public final Integer scoreHigh;
    public final List notes;

    public AdjustmentResult(boolean advisory, Integer scoreLow, Integer scoreHigh, ArrayList notes) {
        this.advisory = advisory;
        this.scoreLow = scoreLow;
        this.scoreHigh = scoreHigh;
        this.notes = Collections.unmodifiableList(notes);
    }
}
