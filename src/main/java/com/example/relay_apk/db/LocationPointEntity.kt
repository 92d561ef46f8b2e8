/*
 * Maps one row of the location_points table: a timestamped fix with latitude and longitude,
 * optional altitude, speed, accuracy and heart rate, linked to its run through runLocalId.
 * Deleting a run row deletes its points through the cascading foreign key. The two indices serve
 * lookups by run, alone or together with ownerNamespace.
 */
package com.example.relay_apk.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room entity for 跑步期间采集的单个 GPS 点。
 */
@Entity(
    tableName = "location_points",
    foreignKeys = [
        ForeignKey(
            entity = RunEntity::class,
            parentColumns = ["localId"],
            childColumns = ["runLocalId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["runLocalId"]),
        Index(value = ["ownerNamespace", "runLocalId"])
    ]
)
/**
 * The SQL column defaults match the Kotlin defaults. A row written without these columns reads as
 * segment 0, source "legacy", validity "unknown" and altitude source "unavailable".
 */
data class LocationPointEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val ownerNamespace: String,
    val runLocalId: Long,
    val tsEpochMs: Long,
    val lat: Double,
    val lng: Double,
    val altitude: Double?,
    val speed: Double?,
    val accuracy: Float?,
    val hr: Int? = null,
    @ColumnInfo(defaultValue = "0")
    val segmentIndex: Int = 0,
    @ColumnInfo(defaultValue = "'legacy'")
    val locationSource: String = "legacy",
    @ColumnInfo(defaultValue = "'unknown'")
    val validity: String = "unknown",
    @ColumnInfo(defaultValue = "'unavailable'")
    val altitudeSource: String = "unavailable",
)
