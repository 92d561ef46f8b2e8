/*
 * Routes a switch's checked change to one of several screens, and mode decides which type the
 * target is cast to and what work follows. A target of the wrong type for its mode throws a
 * ClassCastException.
 */
package com.example.relay_apk.ui

import android.content.Intent
import android.view.KeyEvent
import android.widget.Button
import android.widget.CompoundButton
import com.example.relay_apk.R
import com.example.relay_apk.run.RunRecordingService
import hms.auth.relay.HealthAuthController

class CheckedChangeDispatcher(val target: KeyEvent.Callback, val mode: Int) : CompoundButton.OnCheckedChangeListener {
  override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) { when (mode) {
    // When canProceed(false) refuses, ready is forced false whatever the switch shows. Turning the
    // switch off clears pending work and metrics, bumps generation, advances the auth session,
    // sets state 5 and shows the interrupted text. updateButtons runs on every allowed change.
    0 -> { val activity = target as HuaweiHealthActivity; if (!activity.canProceed(false)) activity.ready = false
        else { activity.ready = isChecked; if (!isChecked) {
            activity.canRetry = false; activity.resetPending(); activity.cancelled = false; activity.generation++; activity.clearMetrics()
            activity.authHelper?.let { HealthAuthController.checkThread(); it.advanceSession() }; activity.state = 5; activity.statusView.setText(R.string.result_interrupted) }; activity.updateButtons() } }
    1 -> { val activity = target as IndoorExhibitionActivity; if (!isChecked) activity.disableExhibition() }
    2 -> { val activity = target as RunActivity
        // Passes the new state to the recording service as the metronome toggle action with an
        // enabled extra.
        activity.startService(Intent(activity, RunRecordingService::class.java).setAction("fpsr.run.METRONOME_TOGGLE").putExtra("enabled", isChecked)) }
    3 -> (target as Button).isEnabled = isChecked
    else -> { val activity = target as TrainerControlActivity; if (!activity.suppressVoiceListener && activity.isSessionValid()) {
        val service: RunRecordingService = activity.recordingService!!; val owner: String = activity.owner!!; val machine: String = activity.machineKind
        // The service changes only when the machine kind maps to a nonzero sport code owned by
        // this owner.
        if (service.run { val t = RunRecordingService.sportTypeCode(machine); t != 0 && isValidMachineOwner(t, owner) }) {
            service.finishing = isChecked
            // Unchecking also drops the queued voice cue, clears the hint while holding the
            // scheduler's lock, and resets the state store.
            if (!isChecked) { service.pendingVoiceCue = null; val scheduler = service.cueScheduler; synchronized(scheduler) { scheduler.clearHint() }; service.stateStore.reset() } }
        activity.refreshUi() } }
  } }
}
