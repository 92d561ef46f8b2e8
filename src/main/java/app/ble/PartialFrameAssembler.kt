package app.ble

/** The frame being assembled from ring notifications and the time of the last notification. */
class PartialFrameAssembler(val deviceType: DeviceType = DeviceType.LUCKRING, val pageTimeoutMs: Long = 2000L) {
    var pending: PartialFrame? = null
    var lastPacketMs: Long? = null
}
