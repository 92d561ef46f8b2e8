package app.relay.support

/** Switches of the support helpers; active is off unless something turns it on. */
object SupportFlags {
    @JvmField
    @Volatile
    var active = false
}
