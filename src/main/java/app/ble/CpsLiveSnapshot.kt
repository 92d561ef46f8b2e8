/*
 * Optional latest power reading: watts, its scope and elapsed-time stamp.
 */
package app.ble

data class CpsLiveSnapshot(
    @JvmField val watts: Int?,
    @JvmField val scope: PowerScope?,
    @JvmField val atElapsedMs: Long?
)
