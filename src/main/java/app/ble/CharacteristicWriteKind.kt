package app.ble

/** Whether ring commands are written with or without a response. */
enum class CharacteristicWriteKind { DEFAULT, NO_RESPONSE }
