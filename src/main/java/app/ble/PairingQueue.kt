/*
 * Keeps deduplicated connect attempts and tracks pending ones by attempt key and by target id.
 * pendingCount counts attempts whose keys are in neither completedKeys nor ignoredIds.
 */
package app.ble

class PairingQueue(items: List<ConnectAttempt>) {
    val attempts = ArrayList<ConnectAttempt>()
    val completedKeys = LinkedHashSet<String>()
    val pendingByKey = LinkedHashMap<String, ConnectAttempt>()
    val pendingByTarget = LinkedHashMap<String, String>()
    val ignoredIds = LinkedHashSet<String>()
    var started = false
    var finished = false

    init {
        val seen = HashSet<String>()
        for (item in items) {
            // The first occurrence of each key wins, in input order.
            if (seen.add(SensorUtil.attemptKey(item))) attempts.add(item)
        }
    }

    fun complete(key: String): Boolean {
        if (!ignoredIds.add(key)) return false
        // The two-argument remove drops the target entry only if it still maps to this key.
        pendingByKey.remove(key)?.let { pendingByTarget.remove(it.candidate.id, key) }
        return true
    }

    fun remove(key: String): Boolean {
        val attempt = pendingByKey.remove(key) ?: return false
        pendingByTarget.remove(attempt.candidate.id, key)
        return true
    }

    fun pendingCount(): Int {
        if (finished) return 0
        return attempts.count { attempt ->
            val key = SensorUtil.attemptKey(attempt)
            key !in completedKeys && key !in ignoredIds
        }
    }
}
