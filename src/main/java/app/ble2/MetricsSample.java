package app.ble2;

/**
 * Measurements decoded from one fitness machine data record, with its
 * receive timestamp, raw flags and protocol details.
 */
public final class MetricsSample {
   public final Double speed;
   public final Double averageSpeed;
   public final Double cadence;
   public final Double totalDistance;
   public final Double energy;
   public final Integer strokeCount;
   public final Integer heartRate;
   public final long timestamp;
   public final int flags;
   public final Double resistance;
   public final Integer strokeRate;
   public final Double power;
   public final Integer cadenceExtra;
   public final ProtocolInfo protocol;
   public MetricsSample(Double speed, Double averageSpeed, Double cadence, Double totalDistance, Double energy, Integer strokeCount, Integer heartRate, long timestamp, int flags, Double resistance, Integer strokeRate, Double power, Integer cadenceExtra, ProtocolInfo protocol) {
      super();
      this.speed = speed;
      this.averageSpeed = averageSpeed;
      this.cadence = cadence;
      this.totalDistance = totalDistance;
      this.energy = energy;
      this.strokeCount = strokeCount;
      this.heartRate = heartRate;
      this.timestamp = timestamp;
      this.flags = flags;
      this.resistance = resistance;
      this.strokeRate = strokeRate;
      this.power = power;
      this.cadenceExtra = cadenceExtra;
      this.protocol = protocol;
   }

   /** A rower's stroke rate (spm): rower records keep it in the slot a bike's cadence takes. */
   public final Double getStrokeRateSpm() {
      return averageSpeed;
   }
}
