/*
 * Groups a bpm, optional contact and energy values, and rrIntervals1024 integers.
 */
package app.ble

internal data class HeartRateMeasurement(
    val bpm:Int,
    val contactDetected:Boolean?,
    val energyKj:Int?,
    val rrIntervals1024:ArrayList<Int>
)
