package app.storage

import android.content.Context
import java.io.File

/** Read access to the local route files of every owner (noBackupFilesDir/local_routes/<owner>/<id>.gpx). */
class RouteFileAccess(context: Context) {
    private val root = File(context.applicationContext.noBackupFilesDir, "local_routes")

    fun exists(routeId: String): Boolean =
        root.listFiles()?.any { File(it, "$routeId.gpx").isFile } == true
}
