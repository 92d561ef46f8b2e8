/*
 * Holds one shared empty list of Kotlin classes as a static field.
 */
package util

import kotlin.reflect.KClass

object EmptyLists {
    @JvmField
    val EMPTY: List<KClass<*>> = emptyList()
}
