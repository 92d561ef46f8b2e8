package app.ble

import android.app.Activity
import android.graphics.Bitmap
import common.PhotoTarget
import java.io.File

/** Hands a photo decoded off the main thread to its target, unless the screen has gone meanwhile. */
class PhotoResultTask(
  private val activity: Activity,
  private val token: Long,
  private val file: File,
  private val bitmap: Bitmap?,
  private val target: PhotoTarget?,
  private val kind: Int,
) : Runnable {
  override fun run() {
    if (activity.isFinishing || activity.isDestroyed) return
    target?.onPhotoDecoded(file, bitmap)
  }
}
