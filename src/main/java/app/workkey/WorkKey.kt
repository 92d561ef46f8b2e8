package app.workkey

/** Names one run of a unit of background work: its id and generation. */
data class WorkKey(val id: String, val generation: Int)
