package app.ble

data class ScanCandidate(
    val id: String,
    val name: String,
    val profiles: Set<BleFeature>,
) {
    /**
     * Equality still covers all three fields; only the printed label differs.
     */
    override fun toString(): String = "Candidate(id=$id, name=$name, profiles=$profiles)"
}
