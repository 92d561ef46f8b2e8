package sport

/** Plain-text sport notes used when resource strings are off. */
object SportTexts {
    /** The distance and elevation summary of a saved run. */
    @JvmStatic fun summary(sportType: String?, stats: Any?): String = stats?.toString() ?: ""

    /** Altitude taken from both GPS and the barometer. */
    @JvmStatic fun isDualSource(source: String?): Boolean = source == "gps_barometer" || source == "dual"

    @JvmStatic fun hasElevationNote(sportType: String?): Boolean = sportType == "hiking" || sportType == "trail_running"

    @JvmStatic fun elevationNote(sportType: String?): String = "爬升与下降按海拔数据估算，仅供参考"
}
