package app.status

import android.os.Bundle
import app.results.ResultEntry

/**
 * The results of launched screens by key: the observer of each started owner, results that arrived
 * while no observer was there, and results restored from saved state.
 */
class ResultRegistry {
    @JvmField val observers = HashMap<String, ResultEntry<*>>()
    @JvmField val pendingValues = HashMap<String, Any?>()
    @JvmField val savedState = Bundle()

    /** Forgets key: its observer and any result still waiting for it. */
    fun unregister(key: String) {
        observers.remove(key)
        pendingValues.remove(key)
        savedState.remove(key)
    }
}
