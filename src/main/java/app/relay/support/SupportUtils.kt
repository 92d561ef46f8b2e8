package app.relay.support

import android.content.Context
import android.content.res.Resources
import android.os.Process
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** File and argument helpers of the font loading in ExperienceRenderer. */
object SupportUtils {
    /** A new, not yet existing file in the cache directory, or null when none could be made. */
    @JvmStatic
    fun getTempFile(context: Context): File? {
        val cacheDir = context.cacheDir ?: return null
        val prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-"
        for (i in 0 until 100) {
            val file = File(cacheDir, prefix + i)
            try {
                if (file.createNewFile()) return file
            } catch (e: IOException) {
            }
        }
        return null
    }

    /** Copies the raw resource id into file; false when it cannot be read or written. */
    @JvmStatic
    fun copyToFile(file: File, resources: Resources, id: Int): Boolean {
        return try {
            resources.openRawResource(id).use { input ->
                FileOutputStream(file, false).use { output -> input.copyTo(output) }
            }
            true
        } catch (e: IOException) {
            false
        } catch (e: Resources.NotFoundException) {
            false
        }
    }

    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T = value ?: throw NullPointerException(message)
}
