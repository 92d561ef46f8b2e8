/*
 * Pairs a nullable route point with its segment, time and index.
 */
package app.video

data class Entry(
    val point: RoutePoint?,
    val segment: Int,
    val time: Long,
    val index: Int,
)
