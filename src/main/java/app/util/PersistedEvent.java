/*
 * Pairs a stored event with its row id and transport context in an immutable value whose equality
 * and hash cover all three fields.
 */
package app.util;

import app.coach.EventData;
import app.coach.TransportContext;

public final class PersistedEvent {
   public final long id;
   public final TransportContext transportContext;
   public final EventData event;

   public PersistedEvent(long id, TransportContext transportContext, EventData event) {
      this.id = id;
      this.transportContext = transportContext;
      this.event = event;
   }

   @Override
   public final boolean equals(Object o) {
      if (o == this) {
         return true;
      } else if (o instanceof PersistedEvent) {
         PersistedEvent that = (PersistedEvent)o;
         // Compares id first and then delegates to the two objects' own equals; both fields are
         // dereferenced, so a null field throws NullPointerException here and in hashCode.
         if (this.id != that.id) {
            return false;
         } else if (!this.transportContext.equals(that.transportContext)) {
            return false;
         } else {
            return this.event.equals(that.event);
         }
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // Same multiply-by-1000003-then-XOR scheme as EventStoreConfig, with the long id folded to
      // 32 bits.
      long h$ = this.id;
      int h = 1;
      h *= 1000003;
      h ^= (int)(h$ ^ h$ >>> 32);
      h *= 1000003;
      h ^= this.transportContext.hashCode();
      h *= 1000003;
      h ^= this.event.hashCode();
      return h;
   }

   @Override
   public final String toString() {
      return "PersistedEvent{id=" + this.id + ", transportContext=" + this.transportContext + ", event=" + this.event + "}";
   }
}
