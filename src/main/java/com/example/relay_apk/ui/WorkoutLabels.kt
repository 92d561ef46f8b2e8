package com.example.relay_apk.ui

import android.content.Context
import app.workout.ActivityCatalog

/**
 * The name of a run's workout type as the save screen heads it, as the activity catalog names it;
 * null for a free workout or a type that the catalog does not hold.
 */
object WorkoutLabels {
    @JvmStatic
    fun label(context: Context, workoutType: String, indoor: Boolean): String? {
        if (workoutType.startsWith("free") ||
            ActivityCatalog.findActivity(workoutType) === ActivityCatalog.unknownActivity) return null
        return LabelFormatter.getActivityLabel(context, workoutType, indoor)
    }
}
