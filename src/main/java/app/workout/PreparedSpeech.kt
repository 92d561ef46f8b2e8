/*
 * Holds a sync event with its raw text and optional installation; hashing and printing combine
 * them in raw, installation, event order.
 */
package app.workout

import app.plan.SyncEvent

data class Prepared(
    val event: SyncEvent,
    val raw: String,
    val installation: String?
) {
    override fun hashCode(): Int =
        (raw.hashCode() * 31 + (installation?.hashCode() ?: 0)) * 31 + event.hashCode()

    override fun toString(): String = "Prepared(raw=$raw, installation=$installation, event=$event)"
}
