package account

/** The coach service client under the name these screens import it by. */
typealias ApiClient = app.session.CoachApiClient
