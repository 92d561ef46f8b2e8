/*
 * A shared ViewModelExtras whose lookup returns null for every key.
 */
package fallback;

import B.ViewModelExtras;

public final class NullLoader extends ViewModelExtras {
   public static final NullLoader instance = new NullLoader();

   @Override
   public final Object get(PhotoTask key) {
      return null;
   }
}
