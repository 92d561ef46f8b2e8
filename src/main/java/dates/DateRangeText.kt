package dates

/** The two formatted ends of a date range; an end that is not set is null. */
data class DateRangeText(val start: String?, val end: String?)
