package app.ble

/** 一台 BLE CSC 提供者的身份、名称及角色。 */
data class CscSource(
    val id: String,
    val name: String,
    val role: CscDeviceRole,
    val legacy: Boolean,
)
