package androidx.appcompat.widget

/** A list of items under its shrunk name: e hands each item in turn to a suspend action. */
open class l1_2(@JvmField val items: List<Any?>) {
    suspend fun e(action: (suspend (Any?) -> Unit)?) {
        if (action == null) return
        for (item in items) action(item)
    }
}
