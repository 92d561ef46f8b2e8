/*
 * Reports whether a route control was accepted, with message and revision.
 */
package app.workout

data class RouteControlResult(val accepted: Boolean, val message: String, val revision: Long)
