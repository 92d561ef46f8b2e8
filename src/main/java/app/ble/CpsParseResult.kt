/*
 * CPS parse outcome: an optional measurement, an optional issue, and the raw length.
 */
package app.ble

data class CpsParseResult(
    val measurement: CpsMeasurement?,
    val error: CpsParseIssue?,
    val rawLength: Int,
)
