package com.example.relay_apk.ui

import android.content.Context
import app.ui4.RunSaveCallback

/**
 * Reads, for the sport home's first-run card, how many local runs the owner has and whether a
 * saved recording of theirs is waiting (runExistsContinuation). A missing owner reports no count.
 */
object BodyBatteryRepository {
    @JvmStatic
    suspend fun load(owner: String?, callback: RunSaveCallback, context: Context) =
        runExistsContinuation(owner ?: "", callback, context.applicationContext)
}
