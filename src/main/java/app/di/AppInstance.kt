package app.di

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app's messaging client instance: its context, options and the components registered for it,
 * keyed by type. getInstance throws until initialize has run in this process.
 */
class AppInstance(val applicationContext: Context, val options: AppOptions) {
    val components: MutableMap<Class<*>, Any> = ConcurrentHashMap()
    private val deleted = AtomicBoolean(false)

    fun checkNotDeleted() {
        check(!deleted.get()) { "AppInstance was deleted" }
    }

    fun delete() {
        if (deleted.compareAndSet(false, true)) {
            synchronized(AppInstance::class.java) { if (instance === this) instance = null }
        }
    }

    companion object {
        @Volatile
        private var instance: AppInstance? = null

        @JvmStatic
        fun getInstance(): AppInstance =
            instance ?: throw IllegalStateException("Default AppInstance is not initialized in this process")

        @JvmStatic
        fun initialize(context: Context, options: AppOptions): AppInstance = synchronized(AppInstance::class.java) {
            instance ?: AppInstance(context.applicationContext, options).also { instance = it }
        }
    }
}
