package app.store

/** The payload of a transport event. */
abstract class EntryStore
