/*
 * Checked error that readJalvenor raises for unreadable content; listSummaries turns it into a
 * damaged-entry placeholder.
 */
package app.jalvenor;

import java.io.IOException;

public final class JalvenorException extends IOException {
    public JalvenorException(String message) {
        super(message);
    }

    public JalvenorException(String message, Throwable cause) {
        super(message, cause);
    }
}
