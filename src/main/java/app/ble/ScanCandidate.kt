/*
 * Value type pairing an id and name with a set of sensor types.
 */
package app.ble

data class ScanCandidate(
    val id: String,
    val profiles: Set<SensorType>,
    val name: String,
) {
    override fun toString(): String = "Candidate(id=$id, name=$name, profiles=$profiles)"
}
