package com.example.relay_apk.ui

import android.content.Context
import app.i18n.LanguageStrings
import app.i18n.LanguageText

/** The name of a run's workout type as the save screen heads it; null for a free workout. */
object WorkoutLabels {
    @JvmStatic
    fun label(context: Context, workoutType: String, indoor: Boolean): String? {
        val name = when (workoutType) {
            "interval" -> "间歇跑"
            "tempo" -> "节奏跑"
            "easy" -> "轻松跑"
            "slow_jog" -> "慢跑"
            "fartlek" -> "法特莱克跑"
            "lsd" -> "长距离慢跑"
            "easy_ride" -> "轻松骑"
            "recovery_ride" -> "恢复骑"
            else -> return null
        }
        return LanguageStrings.localize(LanguageText.app, if (indoor) "室内$name" else name)
    }
}
