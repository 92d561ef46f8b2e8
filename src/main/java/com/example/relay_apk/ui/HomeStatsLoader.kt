package com.example.relay_apk.ui

import android.content.Context
import com.example.relay_apk.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Loads the owner's local runs for the sport home's recent workouts. The listener gets the list as
 * read (the home filters it by sport); a missing owner or a failed read gives an empty list.
 */
object HomeStatsLoader {
    @JvmStatic
    fun load(context: Context, owner: String?, sport: String?, listener: ItemsListener) {
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val runs = if (owner == null) emptyList() else try {
                AppDatabase.getInstance(appContext).getRunDao().getRunsByOwner(owner)
            } catch (e: Exception) {
                emptyList()
            }
            listener.onItemsLoaded(runs)
        }
    }
}
