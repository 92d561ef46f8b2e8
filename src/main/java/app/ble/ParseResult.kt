/*
 * Pairs an optional assembled frame with an optional frame error.
 */
package app.ble

data class AssemblyResult(val frame: Frame? = null, val error: FrameError? = null) {
    override fun toString(): String = "AssemblyResult(frame=$frame, error=$error)"
}
