package app.ble

/** Which heart-rate endpoint a connected device offers. */
enum class GattEndpointKind { NONE, STANDARD_HRS, SMART_RING }
