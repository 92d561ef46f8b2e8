/*
 * Reassembles one machine's data records that arrive split over several notifications. Each
 * payload is parsed by the bike or rower parser, a too-old pending fragment is dropped, a fragment
 * repeating a field already held is rejected, and the new values are laid over the pending sample.
 * pending, pendingFields and pendingTime form the fragment state, which reset clears after a
 * complete record, a parse error or a duplicate field.
 */
package app.ble2;

import app.journey.TextJoiner;

public final class FragmentedRecordDecoder {
   /**
    * machineKind 2 selects the rower parser and any other value the bike parser; a non-rower must
    * pass rowerProfile 1.
    */
   public FragmentedRecordDecoder(int machineKind, int rowerCompatibility) {
      TextJoiner.check(machineKind, "machineKind");
      this.machineKind = machineKind;
      TextJoiner.check(rowerCompatibility, "rowerProfile");
      this.rowerProfile = rowerCompatibility;
      if (machineKind != 2 && rowerCompatibility != 1) {
         throw new IllegalArgumentException("rower compatibility cannot be used by a bike");
      }
   }

   /**
    * Decodes one bike or rower data record. Records flagged as having more data are
    * merged into the pending fragment; returns the completed sample, or null while
    * more fragments are expected.
    */
   public final MetricsSample decode(byte[] payload, long receivedAtMs)
   {
      RunGrowthCallback parsed;
      MetricsSample prev;
      MetricsSample current;
      int fields = 0;
      try
      {
         if (this.machineKind == 2)
         {
            parsed = FitnessMachineParser.parseRowerData(payload, receivedAtMs, this.rowerProfile);
         }
         else
         {
            parsed = FitnessMachineParser.parseBikeData(payload, receivedAtMs);
         }
      }
      catch (IllegalArgumentException error)
      {
         // A bad payload also discards any pending fragment, so the next record starts fresh.
         reset();
         throw error;
      }

      // The pending fragment expires if time went backwards or more than 1500 ms passed since the
      // first fragment: pending from 1000, a record at 2600 resets it, one at 2500 merges.
      if (this.pending != null &&
      (receivedAtMs < this.pendingTime || receivedAtMs - this.pendingTime > 1500))
      {
         reset();
      }

      prev = this.pending;
      fields = parsed.count;
      // Masks overlap when both fragments carry the same field, such as power bit 64 in each.
      if (prev != null && (fields & this.pendingFields) != 0)
      {
         reset();
         throw new IllegalArgumentException("duplicate fields in fragmented record");
      }

      current = (MetricsSample)parsed.target;
      if (prev != null)
      {
         MetricsSample stored = prev;
         MetricsSample next = current;

         // Each value prefers the newer fragment and falls back to the pending one.
         Double speed = next.speed != null ? next.speed : stored.speed;
         Double avgSpeed = next.averageSpeed != null ? next.averageSpeed : stored.averageSpeed;
         Double cadence = next.cadence != null ? next.cadence : stored.cadence;
         Double distance = next.totalDistance != null ? next.totalDistance : stored.totalDistance;
         Double energy = next.energy != null ? next.energy : stored.energy;
         Integer strokeCount = next.strokeCount != null ? next.strokeCount : stored.strokeCount;
         Integer heartRate = next.heartRate != null ? next.heartRate : stored.heartRate;

        // Combined flags, with bit 0 taken from the newest fragment only.
        int flags = stored.flags | next.flags;
        int clearMask = ~1;
        int flags2 = flags & clearMask;
        flags = next.flags & 1;
        // Example: stored 0x41 and next 0x04 give 0x45, cleared to 0x44, with bit 0 from next left
        // at 0.
        flags2 |= flags;

        Double resistance = next.resistance != null ? next.resistance : stored.resistance;
        Integer strokeRate = next.strokeRate != null ? next.strokeRate : stored.strokeRate;
        Double power = next.power != null ? next.power : stored.power;
        Integer cadenceExtra = next.cadenceExtra != null ? next.cadenceExtra : stored.cadenceExtra;

        ProtocolInfo protocol = ProtocolInfo.STANDARD;
        ProtocolInfo prevProtocol = stored.protocol;
        ProtocolInfo nextProtocol = next.protocol;

        // Protocols are compared by reference, so any instance other than the shared STANDARD,
        // even with equal content, goes through this merge.
        if (prevProtocol != protocol || nextProtocol != protocol) {
            // flags is reused here as a marker, set when either fragment came through the compat
            // path.
            flags = 0;
            if ("ks_wmx_ultra_u16_resistance_20260823".equals(prevProtocol.protocolId) ||
                "ks_wmx_ultra_u16_resistance_20260823".equals(nextProtocol.protocolId)) {
                flags = 1;
            }
            Double low = nextProtocol.low != null ? nextProtocol.low : prevProtocol.low;
            Double high = nextProtocol.high != null ? nextProtocol.high : prevProtocol.high;
            Double mid = nextProtocol.mid != null ? nextProtocol.mid : prevProtocol.mid;
            Integer minValue = nextProtocol.minValue != null ? nextProtocol.minValue : prevProtocol.minValue;
            Integer maxValue = nextProtocol.maxValue != null ? nextProtocol.maxValue : prevProtocol.maxValue;
            Integer stepValue = nextProtocol.stepValue != null ? nextProtocol.stepValue : prevProtocol.stepValue;
            Double scale = nextProtocol.scale != null ? nextProtocol.scale : prevProtocol.scale;
            Integer offset = nextProtocol.offset != null ? nextProtocol.offset : prevProtocol.offset;
            String protocolId = flags != 0 ? "ks_wmx_ultra_u16_resistance_20260823" : "ftms_standard";
            String protocolNote = flags != 0 ? "KS_WMX_U16_RESISTANCE_COMPAT" : "";
            protocol = new ProtocolInfo(low, high, mid, minValue, maxValue, stepValue, scale, offset, protocolId, protocolNote);
        }

        long timestamp = next.timestamp;
        current = new MetricsSample(speed, avgSpeed, cadence, distance, energy, strokeCount, heartRate, timestamp, flags2, resistance, strokeRate, power, cadenceExtra, protocol);
      }
      // parsed.flag is the more-data bit; when clear, the merged sample is final and the state is
      // cleared.
      if (!parsed.flag)
      {
         reset();
         return current;
      }

      if (this.pending == null)
      {
         // pendingTime stays at the first fragment's time, so the 1500 ms window spans the whole
         // record rather than each gap.
         this.pendingTime = receivedAtMs;
      }
      this.pending = current;
      // The mask grows with each fragment, so a field may appear only once per record.
      this.pendingFields = fields | this.pendingFields;
      return null;
   }

   public final void reset()
   {
      this.pending = null;
      this.pendingFields = 0;
      this.pendingTime = 0;
   }
   public MetricsSample pending;
   public int pendingFields;
   public long pendingTime;
   public final int machineKind;
   public final int rowerProfile;
}
