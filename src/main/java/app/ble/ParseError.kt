package app.ble

/** Why a complete ring frame could not be decoded. */
enum class ParseError { UNSUPPORTED_TYPE, INVALID_TIME, RECORD_LENGTH, RECORD_COUNT, HEART_RATE_RANGE, SAMPLE_TIME, BATTERY, DEVICE_INFO }
