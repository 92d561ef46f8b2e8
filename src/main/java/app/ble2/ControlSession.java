/*
 * Gates trainer control by a generation counter shared by three synchronized-or-not entry points:
 * nextGeneration starts a new generation and clears both flags, requestSample builds a GlassesData
 * sample for the current generation and marks control as granted, and sendCommand stores a
 * PendingCommand in state after its checks pass. The JSON callbacks post a UI task to state, read
 * there as an activity, carrying the generation and flags captured at callback time.
 */
package app.ble2;

import app.ble.ViewUpdateTask;

import com.example.relay_apk.ui.OnboardingSetupActivity;
import com.example.relay_apk.ui.ProfileUpdateTask;

import app.session.GlassesData;
import app.session.JsonCallback2;

import stopRunnable.PendingCommand;

import java.util.Objects;

import org.json.JSONObject;

public final class ControlSession implements JsonCallback2 {
   /**
    * Returns false only when the first sample is null; the second is dereferenced unchecked, so it
    * must be non-null. Level is compared with Objects.equals, the other three fields by value.
    */
   public static boolean isSameSample(GlassesData glassesData, GlassesData glassesData2) {
      if (glassesData == null) {
         return false;
      }
      return glassesData.generation == glassesData2.generation && glassesData.active == glassesData2.active && Objects.equals(glassesData.level, glassesData2.level) && glassesData.enabled == glassesData2.enabled;
   }
   @Override
   public void onSuccess(JSONObject jSONObject) {
      // The fields are copied into locals before the task is built, so the posted task carries the
      // values seen at callback time rather than whatever a later nextGeneration writes.
      boolean controlGranted = this.controlGranted;
      boolean unknownOutcome = this.unknownOutcome;
      long generation = this.generation;
      ProfileUpdateTask task = new ProfileUpdateTask(this, generation, jSONObject, controlGranted, unknownOutcome);
      OnboardingSetupActivity activity = (OnboardingSetupActivity) this.state;
      activity.runOnUiThread(task);
   }
   @Override
   public void onError(String error) {
      // The error text is not passed on; the task receives only the generation and the fixed kind
      // 10.
      ViewUpdateTask task = new ViewUpdateTask(this, this.generation, 10);
      OnboardingSetupActivity activity = (OnboardingSetupActivity) this.state;
      activity.runOnUiThread(task);
   }
   /**
    * The generation never moves backwards and is at least 1: with generation 5, nextGeneration(3)
    * gives 6 and nextGeneration(9) gives 9; from 0 with argument 0 the result is 1. Resetting both
    * flags means each new generation must request control again.
    */
   public synchronized long nextGeneration(long l) {
      long l2 = Math.max(1L, l);
      long l3 = Math.max(this.generation + 1L, l2);
      this.generation = l3;
      this.controlGranted = false;
      this.unknownOutcome = false;
      return l3;
   }
   /**
    * Returns null for a stale generation, after an unknown outcome, for a level outside 0..100, or
    * for a repeat of the last sample; otherwise it stores and returns the new sample.
    */
   public synchronized GlassesData requestSample(long l, int n, boolean bl, long l2) {
      if (l != this.generation || this.unknownOutcome) {
         return null;
      }
      if (n < 0 || n > 100) {
         return null;
      }
      // Control counts as granted even if the sample is then suppressed as a repeat.
      this.controlGranted = true;
      l2 = Math.max(1L, l2);
      GlassesData glassesData = new GlassesData(this.generation, true, n, bl, l2);
      GlassesData glassesData2 = this.lastSample;
      // An identical sample within 45 seconds is not sent again.
      if (ControlSession.isSameSample(glassesData2, glassesData) && l2 - glassesData2.timestampMs < 45_000L) {
         return null;
      }
      this.lastSample = glassesData;
      return glassesData;
   }
   /**
    * The checks run in this order, so a stale generation is reported before an unknown outcome or
    * a busy slot, and an empty array before the opcode test.
    */
   public void sendCommand(long l, long l2, byte[] byArray) {
      if (this.generation != l) {
         throw new IllegalStateException("stale_generation");
      }
      if (this.unknownOutcome) {
         throw new IllegalStateException("reconnect_required_after_unknown_outcome");
      }
      if ((PendingCommand) this.state != null) {
         throw new IllegalStateException("command_in_progress");
      }
      if (byArray.length == 0) {
         throw new IllegalArgumentException("empty command");
      }
      // Masking with 255 reads the first byte as unsigned, so opcode 0 is the only one accepted
      // before control is granted.
      int opcode = byArray[0] & 255;
      if (opcode != 0 && !this.controlGranted) {
         throw new IllegalStateException("request_control_first");
      }
      this.state = new PendingCommand(byArray, l2);
   }
   /**
    * Set by requestSample and cleared by nextGeneration; sendCommand needs it for any nonzero
    * opcode.
    */
   public boolean controlGranted;
   public boolean unknownOutcome;
   /**
    * Callers pass this value back to requestSample and sendCommand, which refuse any other value.
    */
   public long generation;
   public Object state;
   // The last sample is kept apart from state, which holds the pending command.
   public GlassesData lastSample;
}
