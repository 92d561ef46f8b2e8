package com.example.relay_apk.ui

import android.content.Context
import app.ui4.RunSaveCallback
import com.example.relay_apk.db.AppDatabase

/**
 * Reads, for the sport home's first-run card, how many local runs the owner has and whether one of
 * them is still active. A missing owner or a failed read reports no count.
 */
object BodyBatteryRepository {
    @JvmStatic
    suspend fun load(owner: String?, callback: RunSaveCallback, context: Context) {
        if (owner == null) {
            callback.postResult(null, false)
            return
        }
        val dao = AppDatabase.getInstance(context.applicationContext).getRunDao()
        val count = try { dao.countRunsByOwner(owner) } catch (e: Exception) { null }
        val active = try { dao.getActiveRun(owner) != null } catch (e: Exception) { false }
        callback.postResult(count, active)
    }
}
