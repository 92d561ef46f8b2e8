package app.di

import com.google.firebase.Timestamp
import kotlin.jvm.internal.o_2

/** Timestamp.seconds 的属性引用。 */
class SecondsAccessor(owner: Class<*>, name: String, signature: String) : o_2(owner, name, signature) {
    /**
     * The target must be a Timestamp; any other type throws ClassCastException.
     */
    override fun get(target: Any?): Any? = (target as Timestamp).seconds

    companion object {
        @JvmField
        val INSTANCE = SecondsAccessor(Timestamp::class.java, "seconds", "getSeconds()J")
    }
}
