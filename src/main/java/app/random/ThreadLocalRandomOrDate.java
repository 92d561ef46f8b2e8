package app.random;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

import trackState.HexUtils;

// Kind 0 supplies a Random per thread, any other kind a strict GMT date format.
public final class ThreadLocalRandomOrDate extends ThreadLocal {
   public final int kind;
   public ThreadLocalRandomOrDate(int n) {
      this.kind = n;
   }
   @Override
   public final Object initialValue() {
      switch (this.kind) {
         case 0: return new Random();
         default: {
            DateFormat d = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            d.setLenient(false);
            d.setTimeZone(HexUtils.UTC);
            return d;
         }
      }
   }
}
