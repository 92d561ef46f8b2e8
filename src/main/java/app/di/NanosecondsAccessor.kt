/*
 * A singleton property reference whose get casts its target to Timestamp, so passing any other
 * type throws ClassCastException.
 */
package app.di

import com.google.firebase.Timestamp
import kotlin.jvm.internal.PropertyReference1Impl

/** Timestamp.nanoseconds 的属性引用。 */
class NanosecondsAccessor(owner: Class<*>, name: String, signature: String) : PropertyReference1Impl(owner, name, signature, 0) {
    override fun get(target: Any?): Any? = (target as Timestamp).nanoseconds

    companion object {
        @JvmField
        val INSTANCE = NanosecondsAccessor(Timestamp::class.java, "nanoseconds", "getNanoseconds()I")
    }
}
