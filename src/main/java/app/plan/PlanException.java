/*
 * Checked exception for rejected plan actions, with an optional wrapped cause.
 */
package app.plan;

public final class PlanException extends Exception {
    public PlanException(String message) {
        super(message);
    }

    public PlanException(String message, Throwable cause) {
        super(message, cause);
    }
}
