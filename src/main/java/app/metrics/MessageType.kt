package app.metrics

/** Kind of a received push message, as reported in delivery metrics. */
enum class MessageType(val number: Int) {
    UNKNOWN(0),
    DATA_MESSAGE(1),
    TOPIC(2),
    DISPLAY_NOTIFICATION(3),
}
