package app.task

import app.workkey.WorkKey

/** Runs units of background work and tells its listeners when each one is done. */
class ApiClient {
    fun interface Listener {
        fun onCompleted(key: WorkKey, needsReschedule: Boolean)
    }

    val lock = Any()
    val listeners = ArrayList<Listener>()

    fun addListener(listener: Listener) = synchronized(lock) { listeners.add(listener) }
}
