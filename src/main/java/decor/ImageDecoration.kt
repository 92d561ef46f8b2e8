package decor

import android.widget.ImageView

/**
 * The card look given to an image view, holding what it replaced so that detach can put the
 * view back as it was.
 */
class ImageDecoration(val view: ImageView) {
    private val background = view.background
    private val backgroundTint = view.backgroundTintList
    private val elevation = view.elevation
    private val clipToOutline = view.clipToOutline
    private val padding = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
    private val imageTint = view.imageTintList

    fun detach() {
        view.background = background
        view.backgroundTintList = backgroundTint
        view.elevation = elevation
        view.clipToOutline = clipToOutline
        view.setPadding(padding[0], padding[1], padding[2], padding[3])
        view.imageTintList = imageTint
    }
}
