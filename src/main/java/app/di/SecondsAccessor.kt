/*
 * A singleton property reference for the long seconds field, whose get throws ClassCastException
 * for any target that is not a Timestamp.
 */
package app.di

import com.google.firebase.Timestamp
import kotlin.jvm.internal.PropertyReference1Impl

/** Timestamp.seconds 的属性引用。 */
class SecondsAccessor(owner: Class<*>, name: String, signature: String) : PropertyReference1Impl(owner, name, signature, 0) {
    override fun get(target: Any?): Any? = (target as Timestamp).seconds

    companion object {
        @JvmField
        val INSTANCE = SecondsAccessor(Timestamp::class.java, "seconds", "getSeconds()J")
    }
}
