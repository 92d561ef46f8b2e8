package styling

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.TextView

/** The highlighted text look: light text on a rounded accent card, at least 40 dp high. */
object ViewStyles {
    @JvmStatic
    fun applyStyle(view: TextView, highlighted: Boolean) {
        if (!highlighted) return
        val density = view.resources.displayMetrics.density
        view.background = GradientDrawable().apply {
            cornerRadius = 12 * density
            setColor(0xFF3B82F6.toInt())
        }
        view.elevation = 3 * density
        view.setTextColor(Color.WHITE)
        view.minHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, view.resources.displayMetrics).toInt()
    }
}
