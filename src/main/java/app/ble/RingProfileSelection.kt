package app.ble

/** The ring's notify and write characteristics, or the reason none could be chosen. */
data class RingProfileSelection(
    val notifyUuid: String? = null,
    val writeUuid: String? = null,
    val writeKind: CharacteristicWriteKind? = null,
    val error: String? = null,
)
