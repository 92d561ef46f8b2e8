/*
 * Pairs a GattEndpointKind with an optional ring selection and detail text.
 */
package app.ble

internal data class Choice(
    val kind:GattEndpointKind,
    val ring:RingProfileSelection? =null,
    val detail:String? =null
)
