package app.listener

import java.io.Serializable

/** Holds the listener that a result, a code and a value, is handed on to. */
class ListenerHolder(@JvmField val listener: Listener) {
    fun interface Listener {
        fun deliver(code: Int, value: Serializable?)
    }
}
