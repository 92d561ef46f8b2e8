package app.auth;

/** Told about each state of a pending installation token, or about a failure. */
public interface ActivityClickListener {
    boolean onUpdate(isCountdownActive.PhotoTask task);

    boolean onException(Exception error);
}
