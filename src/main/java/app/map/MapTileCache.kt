package app.map

/** Limits of the on-disk map tile cache: trimmed from cacheMaxBytes down to cacheTrimBytes in batches. */
class MapTileCache {
    var cacheMaxBytes = 600L * 1024 * 1024
    var cacheTrimBytes = 500L * 1024 * 1024
    var gcBulkSize = 250
    var gcBulkPauseMillis = 500L

    companion object {
        private val INSTANCE = MapTileCache()

        @JvmStatic
        fun instance(): MapTileCache = INSTANCE
    }
}
