package com.example.relay_apk.ui

import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunEntity

/**
 * Takes the points of the run SaveRunActivity shows (kind 1) on its UI thread: the route stats,
 * the pacer card, the buttons and the upload follow from them.
 */
class RunPointsCallback(@JvmField val activity: SaveRunActivity, @JvmField val kind: Int) {
    fun onLoaded(entity: RunEntity?, points: List<LocationPointEntity>?) {
        activity.runOnUiThread {
            val current = activity.run
            if (!activity.isSessionActive() || entity == null || current == null ||
                !activity.isRunMatchingStart(entity, current.startedAtEpochMs)
            ) return@runOnUiThread
            activity.run = entity
            activity.locationPoints = points ?: emptyList()
            activity.runLoaded = true
            activity.updateRouteStats()
            activity.updateVirtualPacerCard(entity)
            activity.updateActionButtons()
            activity.maybeUploadRun()
            activity.maybeShowPostRunDialog()
        }
    }
}
