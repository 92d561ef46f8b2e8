package app.ble

/** Why a Cycling Power Measurement was rejected, or that it ended before its optional fields. */
enum class CpsParseIssue { EMPTY, TRUNCATED, FEATURE_MISMATCH, PARTIAL_OPTIONAL }
