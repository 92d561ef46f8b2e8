package app.util;

/** A step run on a value of the event store (a database, a cursor), giving its result. */
public interface EventCallback {
    Object apply(Object input);
}
