/*
 * Checks how RunUploads.buildUploadPayload turns a RunEntity and its LocationPointEntity list into
 * the JSON object sent for a finished run, and which runs it rejects with
 * IllegalArgumentException. The run and point helpers build a signed-in, finished, outdoor running
 * run that passes every check. Each rejected case therefore changes one named parameter from that
 * baseline, so a failure points at a single rule.
 */
package app.upload

import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The payload a finished run is uploaded with, and the runs that must never leave the phone. */
@RunWith(RobolectricTestRunner::class)
class UploadPayloadTest {
    /**
     * The signed-in owner namespace. A "guest:" namespace is among the rejected cases below.
     */
    private val owner = "user:1001"
    /**
     * Epoch milliseconds shared by the run and its points. The default run ends 1_800_000 ms
     * later, a 1800 s wall clock.
     */
    private val start = 1_700_000_000_000L

    /**
     * The defaults give a passing run: 1790 s active against 1800 s wall clock, a name padded with
     * spaces that the payload trims, and a tag CSV with a blank entry that the payload drops.
     */
    private fun run(
        localId: Long = 7, ownerNamespace: String = owner, endedAt: Long? = start + 1_800_000, duration: Long = 1_790,
        distance: Double = 5_234.9, sport: String = "running", name: String? = "  晨跑  ", indoor: Boolean = false,
        shareVersion: Int = 0,
    ) = RunEntity(
        localId = localId, ownerNamespace = ownerNamespace, startedAtEpochMs = start, endedAtEpochMs = endedAt,
        durationSeconds = duration, distanceMeters = distance, avgPaceSecPerKm = 342, avgHr = 151,
        note = "腿有点酸", feelTagsCsv = "easy, ,sunny", workoutType = "easy", sportType = sport,
        recordName = name, indoorMode = indoor, uploadShareContextVersion = shareVersion,
    )

    /**
     * Latitude grows with the time offset so the points differ: a point 10_000 ms after start gets
     * 30.0 + 0.0001.
     */
    private fun point(ts: Long, runId: Long = 7, segment: Int = 0) = LocationPointEntity(
        ownerNamespace = owner, runLocalId = runId, tsEpochMs = ts, lat = 30.0 + (ts - start) / 1e8, lng = 120.0,
        altitude = 12.0, speed = 3.0, accuracy = 5f, hr = 150, segmentIndex = segment, altitudeSource = "gps",
    )

    @Test
    fun aFinishedRunIsSentWithItsNoteTagsNameAndTrackInTimeOrder() {
        // The points are given newest first. The payload must list them by time, oldest first.
        val points = listOf(point(start + 20_000, segment = 1), point(start + 10_000), point(start))
        val payload = RunUploads.buildUploadPayload(run(), points)

        // The id joins the local id 7 with the start time written in base 36.
        assertEquals("android-run-7-" + start.toString(36), payload.getString("client_run_id"))
        assertEquals("2023-11-14T22:13:20Z", payload.getString("started_at"))
        assertEquals(1_790L, payload.getLong("duration_s"))
        // A distance of 5234.9 m comes out as 5234, so the value is truncated rather than rounded.
        assertEquals(5_234, payload.getInt("distance_m"))
        assertEquals(342, payload.getInt("avg_pace_s"))
        assertEquals("晨跑", payload.getString("record_name"))
        assertEquals("腿有点酸", payload.getString("note"))
        // From "easy, ,sunny" each tag is trimmed and the empty one removed, which leaves
        // ["easy","sunny"].
        assertEquals("[\"easy\",\"sunny\"]", payload.getJSONArray("feel_tags").toString())
        assertFalse(payload.getBoolean("indoor"))
        // With the default share version 0 the payload carries no share_context key.
        assertFalse(payload.has("share_context"))
        val track = payload.getJSONObject("raw_payload").getJSONArray("points")
        assertEquals(listOf(start, start + 10_000, start + 20_000), (0 until track.length()).map { track.getJSONObject(it).getLong("t") })
        // The segment-1 point is the latest, so after sorting it sits at index 2 and keeps its
        // segment id.
        assertEquals(1, track.getJSONObject(2).getInt("segment_id"))
    }

    @Test
    fun runsThatCannotBeRealStayLocal() {
        // Each lambda changes one field from the baseline. For example, 1806 s active exceeds the
        // 1800 s wall clock by 6 s, and the point belongs to run 8 instead of run 7.
        val rejected = mapOf(
            "unfinished" to { RunUploads.buildUploadPayload(run(endedAt = null), emptyList()) },
            "guest" to { RunUploads.buildUploadPayload(run(ownerNamespace = "guest:local"), emptyList()) },
            "active time longer than the wall clock" to { RunUploads.buildUploadPayload(run(duration = 1_806), emptyList()) },
            "no distance" to { RunUploads.buildUploadPayload(run(distance = Double.NaN), emptyList()) },
            "unknown sport" to { RunUploads.buildUploadPayload(run(sport = "unknown"), emptyList()) },
            "another run's point" to { RunUploads.buildUploadPayload(run(), listOf(point(start, runId = 8))) },
            "control character in the name" to { RunUploads.buildUploadPayload(run(name = "a\u0007b"), emptyList()) },
            "outdoor rowing" to { RunUploads.buildUploadPayload(run(sport = "rowing", distance = 0.0), emptyList()) },
            "unknown share context" to { RunUploads.buildUploadPayload(run(shareVersion = 2), emptyList()) },
        )
        // The test fails at the first case that builds without throwing. Any exception type other
        // than IllegalArgumentException escapes the catch and fails the test as well.
        for ((case, build) in rejected) {
            try {
                build()
                fail("uploaded: $case")
            } catch (expected: IllegalArgumentException) {
            }
        }
        // Five seconds of active time beyond the wall clock are tolerated.
        RunUploads.buildUploadPayload(run(duration = 1_805), emptyList())
    }
}
