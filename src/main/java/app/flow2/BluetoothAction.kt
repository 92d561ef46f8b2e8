package app.flow2

/** Markers of the flow operators. */
object BluetoothAction {
    /** Stands for a value not produced yet; a real null still counts as produced. */
    @JvmField
    val UNINITIALIZED = Any()
}
