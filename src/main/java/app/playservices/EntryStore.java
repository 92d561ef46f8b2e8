package app.playservices;

/** The default options of a play-services API. */
public final class EntryStore {
}
