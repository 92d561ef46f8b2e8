package files

import java.io.File

/** File helpers of the local data screens: removing a staged backup directory. */
object FileUtils {
    /** Deletes the directory and everything under it; true when nothing is left. */
    @JvmStatic
    fun deleteDirectory(directory: File): Boolean = directory.deleteRecursively()

    @JvmStatic
    fun deleteRecursively(directory: File): Boolean = directory.deleteRecursively()
}
