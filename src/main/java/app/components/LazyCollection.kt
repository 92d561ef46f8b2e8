package app.components

import app.inject.ValueProvider

/** A set of values from providers, resolved on first use; later providers are resolved at once. */
class LazyCollection<T> {
    var values: MutableSet<T>? = null
    val pendingProviders = ArrayList<ValueProvider<T>>()

    @Synchronized
    fun get(): Set<T> = values ?: pendingProviders.mapTo(LinkedHashSet()) { it.get() }.also {
        values = it
        pendingProviders.clear()
    }
}
