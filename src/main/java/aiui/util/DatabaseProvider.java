/*
 * Lazily builds one shared MediaExporter, using the application context when there is one, and
 * returns that same object to every caller of getDatabase.
 */
package aiui.util;

import android.content.Context;

import app.coach.MediaExporter;

public final class DatabaseProvider {
   public static final DatabaseProvider instance = new DatabaseProvider();
   public MediaExporter database;

   public static MediaExporter getDatabase(Context context) {
      DatabaseProvider provider = instance;
      // Locking on the singleton stops two threads from both seeing null and each building an
      // instance.
      synchronized(provider) {
         if (provider.database == null) {
            if (context.getApplicationContext() != null) {
               context = context.getApplicationContext();
            }

            provider.database = new MediaExporter(context, (byte)0);
         }

         return provider.database;
      }
   }
}
