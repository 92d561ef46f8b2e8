/*
 * Tests the run database under Robolectric. One test writes a raw version-1 SQLite file named
 * fpsr.db, then opens it through AppDatabase.getInstance and reads the row back through the DAO to
 * check carried-over and defaulted columns. The other checks, through the DAO, which points are
 * accepted and that they are removed with their run. Both depend on AppDatabase.INSTANCE being
 * closed and cleared before and after each test.
 */
package com.example.relay_apk.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The run database: schema version 1 files reach version 16, and the DAO's rules on open runs and points. */
@RunWith(RobolectricTestRunner::class)
class RunDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // A database left open by an earlier test would hide this test's file.
    @Before
    @After
    fun close() {
        AppDatabase.INSTANCE?.close()
        // Clearing the field as well as closing leaves no held instance for the next test.
        AppDatabase.INSTANCE = null
    }

    @Test
    fun versionOneFileIsMigratedToTheCurrentSchema() {
        val file = context.getDatabasePath("fpsr.db")
        // The databases directory may not exist before any database has been opened, and
        // openOrCreateDatabase does not create parent directories.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE runs (localId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, startedAtEpochMs INTEGER NOT NULL, endedAtEpochMs INTEGER, durationSeconds INTEGER NOT NULL, distanceMeters REAL NOT NULL, avgPaceSecPerKm INTEGER, avgHr INTEGER, maxHr INTEGER, source TEXT NOT NULL, note TEXT, feelTagsCsv TEXT, serverId INTEGER, syncState TEXT NOT NULL, lastSyncError TEXT)")
            v1.execSQL("CREATE TABLE location_points (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, runLocalId INTEGER NOT NULL, tsEpochMs INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, altitude REAL, speed REAL, accuracy REAL, hr INTEGER, FOREIGN KEY(runLocalId) REFERENCES runs(localId) ON DELETE CASCADE)")
            v1.execSQL("INSERT INTO runs VALUES (7, 1000000, 1600000, 600, 2000.0, 300, 150, 170, 'phone', 'old note', NULL, NULL, 'pending', NULL)")
            v1.execSQL("INSERT INTO location_points VALUES (1, 7, 1000000, 30.0, 120.0, 12.0, 3.0, 5.0, 150)")
            // Setting the SQLite user_version to 1 marks the file as schema version 1 for Room.
            v1.version = 1
        }
        val dao = AppDatabase.getInstance(context).getRunDao()
        // Migrated rows are expected under the "legacy:unclaimed" owner namespace.
        val run = runBlocking { dao.getRun(7L, "legacy:unclaimed") }!!
        assertEquals("old note", run.note)
        assertEquals(2000.0, run.distanceMeters, 0.0)
        // The old durationSeconds value of 600 is expected back as elapsedSeconds.
        assertEquals(600L, run.elapsedSeconds)
        // Columns absent in version 1 are checked for their defaults.
        assertEquals("unknown", run.sportType)
        assertEquals("active", run.durationBasis)
        assertEquals(0, run.uploadShareContextVersion)
        assertNull(run.rowingDistanceKnown)
        val points = runBlocking { dao.getLocationPoints(7L, "legacy:unclaimed") }
        assertEquals(1, points.size)
        assertEquals("legacy_unknown", points[0].altitudeSource)
        assertEquals("unknown", points[0].validity)
    }

    @Test
    fun pointsGoOnlyToOpenRunsOfTheirOwnerAndLeaveWithTheirRun() = runBlocking {
        val dao = AppDatabase.getInstance(context).getRunDao()
        val id = dao.insertRun(RunEntity(ownerNamespace = "u:1", startedAtEpochMs = 5000L, workoutType = "free"))
        val point = LocationPointEntity(ownerNamespace = "u:1", runLocalId = id, tsEpochMs = 5000L, lat = 30.0, lng = 120.0,
            altitude = null, speed = null, accuracy = 4f, locationSource = "gps", validity = "accepted")
        assertTrue(dao.addLocationPoint(point) > 0L)
        // The same point under owner "u:2" is refused with -1.
        assertEquals(-1L, dao.addLocationPoint(point.copy(ownerNamespace = "u:2")))
        // A result of 1 means exactly one open run row was finished.
        assertEquals(1, dao.finishRun(id, "u:1", 5000L, 9000L))
        // The run is now finished, so the same point is refused.
        assertEquals(-1L, dao.addLocationPoint(point))
        assertEquals(1, dao.countLocationPoints(id, "u:1"))
        assertTrue(dao.deleteRun(id, "u:1"))
        // Deleting the run also removes its point.
        assertEquals(0, dao.countLocationPoints(id, "u:1"))
    }
}
