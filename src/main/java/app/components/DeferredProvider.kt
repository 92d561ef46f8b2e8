package app.components

import app.inject.ValueProvider

/** A provider whose real source is handed in later, at most once. */
class DeferredProvider<T> : ValueProvider<T?> {
    var handler: Any? = null
    var delegate: Any? = UNSET

    @Suppress("UNCHECKED_CAST")
    override fun get(): T? = (delegate as? ValueProvider<T>)?.get()

    companion object {
        @JvmField
        val UNSET = Any()
    }
}
