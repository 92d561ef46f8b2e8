/*
 * Describes supported resistance targets as raw integer steps scaled by an increment, and maps a
 * requested value back to its raw step.
 */
package app.ble2;

public final class ResistanceRange {
   public final int minRaw;
   public final int maxRaw;
   public final int stepRaw;
   public final double increment;
   public final double min;
   public final double max;
   public final double step;

   public ResistanceRange(int min, int max, int step, double increment) {
      // Equal min and max is allowed and gives a one-value range.
      if (min > max || step <= 0) {
         throw new IllegalArgumentException("invalid range");
      }
      this.minRaw = min;
      this.maxRaw = max;
      this.stepRaw = step;
      this.increment = increment;
      this.min = min * increment;
      this.max = max * increment;
      this.step = step * increment;
   }

   /**
    * Rounds value / increment to the nearest integer, then requires it within 1e-5 of value,
    * inside minRaw..maxRaw and on a step from minRaw: with range 0..200, step 10 and increment
    * 0.1, 5.0 gives raw 50, while 5.5 gives 55 and is refused as off-step.
    */
   public final int toRaw(double value) {
      if (!Double.isFinite(value)) {
         throw new IllegalArgumentException("target is not finite");
      }
      long raw = Math.round(value / increment);
      if (Math.abs(raw * increment - value) > 1.0E-5 ||
          raw < minRaw ||
          raw > maxRaw ||
          (raw - minRaw) % stepRaw != 0) {
         throw new IllegalArgumentException("target outside supported range or increment");
      }
      return (int) raw;
   }
}
