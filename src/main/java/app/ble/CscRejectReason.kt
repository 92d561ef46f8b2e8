package app.ble

/** Why a CSC measurement packet was not taken in. */
enum class CscRejectReason { FEATURE_NOT_READ, MALFORMED, FEATURE_MISMATCH }
