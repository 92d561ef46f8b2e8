package app.ble

/**
 * Revolution anchors of one CSC subscription and the wheel circumference, given in millimetres and
 * held in metres (null when none is set).
 */
class CscCalculator(wheelMm: Int?) {
    @JvmField var wheelAnchor: WheelAnchor? = null
    @JvmField var crankAnchor: CrankAnchor? = null
    @JvmField val circumference: Double? = wheelMm?.let { it / 1000.0 }
}
