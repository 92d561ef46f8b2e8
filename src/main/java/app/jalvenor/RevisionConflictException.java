package app.jalvenor;

import java.io.IOException;

/**
 * Extends IOException, so it can pass through JalvenorOperation.run unchanged.
 */
public final class RevisionConflictException extends IOException {
    public RevisionConflictException() {
        super("jalvenor_revision_conflict");
    }
}
