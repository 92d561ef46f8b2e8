package storage

import android.content.Context
import android.content.SharedPreferences

/** Opens a private preference file of the app. */
object PreferenceStore {
    @JvmStatic fun open(context: Context, name: String): SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
}
