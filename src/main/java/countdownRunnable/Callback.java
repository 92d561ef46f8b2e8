package countdownRunnable;

/** Marks a holder of a compiled query that the query callbacks are handed. */
public interface Callback {
}
