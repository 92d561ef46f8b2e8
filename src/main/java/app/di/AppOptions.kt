package app.di

/** The settings an AppInstance was set up with: its application id and the push sender id. */
data class AppOptions(val applicationId: String, val senderId: String?)
