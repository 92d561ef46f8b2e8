package app.ble

import android.content.Context

/**
 * The saved sensor selection in "smart_sport_hrs" (heart rate), "sport_master_csc" and
 * "sport_master_cps". Writers of the heart-rate selection hold [lock].
 */
object SelectionStore {
    @JvmField val lock = Any()
    /** The selection round being started; locked inside [lock]. */
    @JvmField val revision = Holder()
    /** Readers' copy of the saved primary; set to -1 before the primary is rewritten. */
    @JvmField val primaryCache = PrimaryCache()

    class Holder { @JvmField var value = 0L }
    class PrimaryCache { @JvmField var cachedRevision = -1L }

    @JvmStatic fun reenableSelection(context: Context) {
        synchronized(lock) {
            context.applicationContext.getSharedPreferences("smart_sport_hrs", Context.MODE_PRIVATE).edit()
                .putBoolean("selection_disabled", false).commit()
        }
    }

    /** Forgets a saved sensor; a heart-rate removal also stops the heart-rate connections in use. */
    @JvmStatic fun clearSelection(context: Context, type: String, address: String?) {
        val app = context.applicationContext
        when (type) {
            "HEART_RATE" -> {
                synchronized(lock) {
                    synchronized(primaryCache) { primaryCache.cachedRevision = -1L }
                    app.getSharedPreferences("smart_sport_hrs", Context.MODE_PRIVATE).edit()
                        .putBoolean("selection_disabled", true)
                        .remove("address").remove("name").remove("protocol")
                        .remove("primary_revision").remove("primary_kind").commit()
                }
                SensorUtil.flushPending()
            }
            "CSC" -> {
                val prefs = app.getSharedPreferences("sport_master_csc", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                if (address == null || prefs.getString("wheel_address", null) == address) editor.remove("wheel_address").remove("wheel_name")
                if (address == null || prefs.getString("cadence_address", null) == address) editor.remove("cadence_address").remove("cadence_name")
                if (address == null || prefs.getString("address", null) == address) editor.remove("address").remove("name")
                editor.commit()
            }
            "CPS" -> {
                val prefs = app.getSharedPreferences("sport_master_cps", Context.MODE_PRIVATE)
                if (address == null || prefs.getString("address", null) == address) prefs.edit().remove("address").remove("name").commit()
            }
        }
    }

    /** The selection round a Garmin watch may claim, or -1 when no watch is awaited. */
    @JvmStatic fun findGarminCandidateRevision(context: Context): Long {
        synchronized(lock) {
            val prefs = context.applicationContext.getSharedPreferences("smart_sport_hrs", Context.MODE_PRIVATE)
            val revision = prefs.getLong("selection_revision", 0L)
            val candidate = prefs.getLong("garmin_candidate_revision", -1L)
            return if (!prefs.getBoolean("selection_disabled", false) && prefs.getBoolean("awaiting_primary", false) && candidate == revision) candidate else -1L
        }
    }
}
