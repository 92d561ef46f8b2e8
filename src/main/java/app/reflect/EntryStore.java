package app.reflect;

/** An element that annotations can be read from; the base of the callable descriptions here. */
public interface EntryStore {
}
