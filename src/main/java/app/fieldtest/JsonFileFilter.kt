/*
 * Accepts only regular files whose names end in .json, not directories.
 */
package app.fieldtest

import java.io.File
import java.io.FileFilter

class JsonFileFilter : FileFilter {
    override fun accept(pathname: File): Boolean = pathname.isFile && pathname.name.endsWith(".json")
}
