/*
 * Immutable extras for a sample: eight nullable numeric slots plus an id and a note naming the
 * decoding path. STANDARD is the shared instance with every slot null.
 */
package app.ble2;

public final class ProtocolInfo {
   /**
    * The rower parser always builds a new instance, so reference equality with STANDARD holds only
    * for bike samples.
    */
   public static final ProtocolInfo STANDARD;
   public final Double low;
   public final Double high;
   public final Double mid;
   public final Integer minValue;
   public final Integer maxValue;
   public final Integer stepValue;
   public final Double scale;
   public final Integer offset;
   public final String protocolId;
   public final String protocolNote;
   static {
      ProtocolInfo protocolinfo = new ProtocolInfo(null, null, null, null, null, null, null, null, "ftms_standard", "");
      STANDARD = protocolinfo;
   }
   public ProtocolInfo(Double low, Double high, Double mid, Integer minValue, Integer maxValue, Integer stepValue, Double scale, Integer offset, String protocolId, String protocolNote) {
      super();
      this.low = low;
      this.high = high;
      this.mid = mid;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.stepValue = stepValue;
      this.scale = scale;
      this.offset = offset;
      this.protocolId = protocolId;
      this.protocolNote = protocolNote;
   }

}
