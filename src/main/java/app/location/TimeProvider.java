package app.location;

/** A clock read in milliseconds. */
public interface TimeProvider {
    long now();
}
