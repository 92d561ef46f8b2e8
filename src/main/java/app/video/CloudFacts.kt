package app.video

/**
 * Bundles one run's cloud values; startedAtMs is checked against the local run before saving.
 */
data class CloudFacts(
    val startedAtMs: Long,
    val endedAtMs: Long,
    val title: String?,
    val activity: String,
    val sport: String,
    val distanceKm: Double,
    val durationSeconds: Long,
    val paceSeconds: Double,
    val points: List<BindingScreen>,
    val sourcePoints: ArrayList<BindingScreen>,
)
