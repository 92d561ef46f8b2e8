/*
 * Picks the shared random source once at class load: ThreadRandomSource when the stored SDK
 * version is below 34, otherwise ThreadLocalRandomSource.
 */
package app.random;

import app.random2.ThreadLocalRandomSource;

import isNavigating.EntryStore;

public abstract class PlatformSupport {
   public static final RandomHelper helper = new RandomHelper();
   public static final RandomSource platform;
   static {
      Integer sdkVersion = EntryStore.sdkVersion;
      // A null sdkVersion also selects ThreadLocalRandomSource.
      platform = sdkVersion != null && sdkVersion.intValue() < 34 ? new ThreadRandomSource() : new ThreadLocalRandomSource();
   }
}
