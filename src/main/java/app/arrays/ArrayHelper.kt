package app.arrays

/** Index helpers for lists. */
object ArrayHelper {
    /** The last index of items, or -1 when it is empty. */
    @JvmStatic
    fun lastIndex(items: List<*>): Int = items.size - 1
}
