/*
 * Holds five immutable limits for an event store, with a shared DEFAULT instance. Equality, hash
 * and text form all cover the same five fields, so two configs built from equal values are
 * interchangeable as map keys.
 */
package app.util;

public final class EventStoreConfig {
   /**
    * Arguments follow constructor order, not field order: batch size 200, storage 10485760 bytes
    * (10 MiB), clean-up age 604800000, timeout 10000 ms, 81920 bytes per row.
    */
   public static final EventStoreConfig DEFAULT = new EventStoreConfig(200, 10485760L, 604800000L, 10000, 81920);
   public final long maxStorageSizeInBytes;
   public final int loadBatchSize;
   public final int criticalSectionEnterTimeoutMs;
   public final long eventCleanUpAge;
   public final int maxBlobByteSizePerRow;

   /**
    * Parameter order differs from field order, and three parameters are int and two long, so
    * swapped arguments of the same type still compile.
    */
   public EventStoreConfig(int loadBatchSize, long maxStorageSizeInBytes, long eventCleanUpAge, int criticalSectionEnterTimeoutMs, int maxBlobByteSizePerRow) {
      this.maxStorageSizeInBytes = maxStorageSizeInBytes;
      this.loadBatchSize = loadBatchSize;
      this.criticalSectionEnterTimeoutMs = criticalSectionEnterTimeoutMs;
      this.eventCleanUpAge = eventCleanUpAge;
      this.maxBlobByteSizePerRow = maxBlobByteSizePerRow;
   }

   @Override
   public final boolean equals(Object o) {
      // Same reference returns true at once; otherwise the five fields are compared one by one and
      // the first mismatch returns false.
      if (o == this) {
         return true;
      } else if (o instanceof EventStoreConfig) {
         EventStoreConfig that = (EventStoreConfig)o;
         if (this.maxStorageSizeInBytes != that.maxStorageSizeInBytes) {
            return false;
         } else if (this.loadBatchSize != that.loadBatchSize) {
            return false;
         } else if (this.criticalSectionEnterTimeoutMs != that.criticalSectionEnterTimeoutMs) {
            return false;
         } else if (this.eventCleanUpAge != that.eventCleanUpAge) {
            return false;
         } else {
            return this.maxBlobByteSizePerRow == that.maxBlobByteSizePerRow;
         }
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // Starts at 1, and for each field multiplies by 1000003 and then XORs the field in; each
      // long is folded to an int by XORing its high and low 32 bits.
      long h$ = this.maxStorageSizeInBytes;
      int h = 1;
      h *= 1000003;
      h ^= (int)(h$ ^ h$ >>> 32);
      h *= 1000003;
      h ^= this.loadBatchSize;
      h *= 1000003;
      h ^= this.criticalSectionEnterTimeoutMs;
      h *= 1000003;
      h$ = this.eventCleanUpAge;
      h ^= (int)(h$ ^ h$ >>> 32);
      h *= 1000003;
      h ^= this.maxBlobByteSizePerRow;
      return h;
   }

   @Override
   public final String toString() {
      return "EventStoreConfig{maxStorageSizeInBytes=" + this.maxStorageSizeInBytes + ", loadBatchSize=" + this.loadBatchSize + ", criticalSectionEnterTimeoutMs=" + this.criticalSectionEnterTimeoutMs + ", eventCleanUpAge=" + this.eventCleanUpAge + ", maxBlobByteSizePerRow=" + this.maxBlobByteSizePerRow + "}";
   }
}
