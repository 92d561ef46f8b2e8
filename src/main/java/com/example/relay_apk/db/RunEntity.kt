/*
 * Defines the Room row for one recorded workout in the runs table. It holds timing and distance,
 * heart-rate and sport metrics, a user note with three revision counters, and server sync
 * bookkeeping such as serverId, syncState and error text. Every field other than ownerNamespace
 * and startedAtEpochMs has a default, so a row can be built from those two alone.
 */
package com.example.relay_apk.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import app.workout.ActivityTypes

/**
 * The index on ownerNamespace serves queries that filter by that column. localId defaults to 0,
 * which Room's autoGenerate treats as unset, so SQLite assigns the id on insert. Each ColumnInfo
 * defaultValue is an SQL column default, used when an insert omits the column. sportType's SQL
 * default is the fixed 'unknown', because SQL cannot call ActivityTypes.fromFreeKey.
 */
@Entity(tableName = "runs", indices = [Index("ownerNamespace")])
data class RunEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    val ownerNamespace: String,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long? = null,
    val durationSeconds: Long = 0,
    val distanceMeters: Double = 0.0,
    val avgPaceSecPerKm: Int? = null,
    val avgHr: Int? = null,
    val maxHr: Int? = null,
    val source: String = "phone",
    val note: String? = null,
    @ColumnInfo(defaultValue = "0") val noteRevision: Int = 0,
    @ColumnInfo(defaultValue = "0") val noteSyncedRevision: Int = 0,
    @ColumnInfo(defaultValue = "0") val serverNoteRevision: Int = 0,
    val noteSyncError: String? = null,
    val feelTagsCsv: String? = null,
    val serverId: Long? = null,
    val syncState: String = "pending",
    val lastSyncError: String? = null,
    val followRouteId: Long? = null,
    val localFollowRouteId: String? = null,
    val indoorMode: Boolean = false,
    val avgInclinePct: Double? = null,
    val workoutType: String? = null,
    @ColumnInfo(defaultValue = "180") val physiologicalMaxHrBpm: Int = 180,
    @ColumnInfo(defaultValue = "'conservative_default'") val heartRatePolicySource: String =
        "conservative_default",
    // Derived from the workout type when not given explicitly.
    @ColumnInfo(defaultValue = "'unknown'") val sportType: String =
        ActivityTypes.fromFreeKey(workoutType),
    val elapsedSeconds: Long? = null,
    val movingSeconds: Long? = null,
    @ColumnInfo(defaultValue = "'active'") val durationBasis: String = "active",
    val ascentMeters: Double? = null,
    val descentMeters: Double? = null,
    @ColumnInfo(defaultValue = "'unavailable'") val elevationSource: String = "unavailable",
    val trainingThresholdsSnapshot: String? = null,
    val avgCyclingCadenceRpm: Int? = null,
    val avgPowerWatts: Int? = null,
    val recordName: String? = null,
    val manualLapsJson: String? = null,
    val virtualPacerSummaryJson: String? = null,
    val shareDeviceNamesJson: String? = null,
    @ColumnInfo(defaultValue = "0") val uploadShareContextVersion: Int = 0,
    val avgRowingStrokeRateSpm: Int? = null,
    val totalRowingStrokeCount: Int? = null,
    val rowingDistanceKnown: Boolean? = null,
)
