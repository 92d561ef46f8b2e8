package time.duration

import java.util.concurrent.TimeUnit

/** A duration unit and the java.util.concurrent unit it converts with. */
enum class TimeUnitInfo(val timeUnit: TimeUnit) {
    NANOSECONDS(TimeUnit.NANOSECONDS),
    MICROSECONDS(TimeUnit.MICROSECONDS),
    MILLISECONDS(TimeUnit.MILLISECONDS),
    SECONDS(TimeUnit.SECONDS),
    MINUTES(TimeUnit.MINUTES),
    HOURS(TimeUnit.HOURS),
    DAYS(TimeUnit.DAYS),
}
