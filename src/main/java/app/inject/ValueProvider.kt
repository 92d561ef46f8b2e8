package app.inject

/** Supplies a value when asked. */
fun interface ValueProvider<T> {
    fun get(): T
}
