package chart

/** Per-point heart rate and pace (speed for rides) of a run, with the points that start a gap and the heart rates that count. */
class ChartSeries(
    @JvmField val heartRates: FloatArray,
    @JvmField val paces: FloatArray,
    @JvmField val gaps: BooleanArray,
    @JvmField val validHeartRates: List<Float>,
)
