package app.ble

/** A characteristic of the ring's F618 service: its UUID text, GATT properties and whether it has a CCCD. */
data class BleGattCandidate(val uuid: String, val properties: Int, val hasCccd: Boolean)
