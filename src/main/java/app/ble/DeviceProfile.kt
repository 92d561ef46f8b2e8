package app.ble

import java.util.UUID

/**
 * One multi-sensor search: the saved heart-rate address, the saved CSC addresses (legacy, wheel and
 * cadence) and the saved power-meter address, plus the candidates found so far by address.
 */
class DeviceProfile(
    val address: String?,
    cscAddress: String?,
    val name: String?,
    wheelAddress: String?,
    cadenceAddress: String?,
) {
    val aliases: Set<String> = setOfNotNull(cscAddress, wheelAddress, cadenceAddress)
    val featuresByUuid = LinkedHashMap<String, ScanCandidate>()

    companion object {
        @JvmField val HEART_RATE_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        @JvmField val CSC_SERVICE: UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb")
        @JvmField val CYCLING_POWER_SERVICE: UUID = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb")
    }
}
