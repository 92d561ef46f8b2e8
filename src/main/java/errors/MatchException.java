package errors;

/** Thrown when a value matches none of the cases that a switch over it expects. */
public final class MatchException extends RuntimeException {
    public MatchException(int ordinal) {
        super("no case matches " + ordinal);
    }
}
