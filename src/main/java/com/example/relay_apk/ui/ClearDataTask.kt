/*
 * Deletes every run row through the run DAO and then runs the callback. If clearAll throws, the
 * callback is skipped.
 */
package com.example.relay_apk.ui

import android.content.Context
import com.example.relay_apk.db.AppDatabase

class ClearDataTask(val context: Context, val onCleared: Runnable) {
    suspend operator fun invoke() {
        val dao = AppDatabase.getInstance(context).getRunDao()
        dao.clearAll()
        onCleared.run()
    }
}
