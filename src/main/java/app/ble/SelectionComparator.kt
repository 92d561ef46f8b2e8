package app.ble

/**
 * Orders the connection attempts of one scanned [candidate]: the profile the saved sensors already
 * assign to this device comes first (heart rate for the saved strap, CSC for a saved speed or
 * cadence sensor, power for the saved power meter), then CSC, power and heart rate in that order.
 */
class SelectionComparator(private val saved: DeviceProfile, private val candidate: ScanCandidate) :
    Comparator<ConnectAttempt> {
    private fun rank(type: SensorType): Int {
        val savedAs = when (candidate.id) {
            saved.address -> SensorType.HEART_RATE
            in saved.aliases -> SensorType.CSC
            saved.name -> SensorType.CPS
            else -> null
        }
        if (type == savedAs) return 0
        return 1 + listOf(SensorType.CSC, SensorType.CPS, SensorType.HEART_RATE).indexOf(type)
    }

    override fun compare(first: ConnectAttempt, second: ConnectAttempt): Int =
        rank(first.profile).compareTo(rank(second.profile))
}
