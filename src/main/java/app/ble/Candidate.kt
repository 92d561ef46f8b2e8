/*
 * Pairs a device id with a display name, both plain strings.
 */
package app.ble

data class Candidate(val id: String, val name: String)
