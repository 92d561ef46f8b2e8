package app.workout

/** The workout events the voice coach reacts to, with the type name sent to the coach service. */
enum class FilterClickListener(val eventType: String) {
    KILOMETER("kilometer"),
    HR_HIGH("hr_high"),
    IDLE("idle"),
}
