package app.ble

/** Why a CSC Measurement value could not be decoded. */
enum class ParseStatus { EMPTY, RESERVED_FLAGS, NO_REVOLUTION_DATA, TRUNCATED, TRAILING_BYTES }
