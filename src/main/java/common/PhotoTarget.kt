package common

import android.graphics.Bitmap
import java.io.File

/** Receives a decoded run photo; a null bitmap means the file could not be read. */
fun interface PhotoTarget {
  fun onPhotoDecoded(file: File, bitmap: Bitmap?)
}
