package app.metrics

import app.store.EntryStore

/** A delivery metric as the payload of a transport event. */
data class EventWrapper(val event: ClientEvent) : EntryStore()
