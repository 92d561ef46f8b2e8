package decor

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.widget.TextView

/**
 * The highlighted look given to a text view: what the view showed before (text colours,
 * compound drawables, their padding, minimum height) and the card look of its background, so that
 * both can be undone.
 */
class TextDecoration(val view: TextView) {
    val textColors: ColorStateList = view.textColors
    val drawables: Array<Drawable?> = view.compoundDrawablesRelative
    val drawablePadding: Int = view.compoundDrawablePadding
    val minHeight: Int = view.minHeight
    val effect = BackgroundEffect(view)

    /** The background of the view before it was highlighted. */
    class BackgroundEffect(private val view: TextView) {
        private val background = view.background
        private val elevation = view.elevation

        fun detach() {
            view.background = background
            view.elevation = elevation
        }
    }
}
