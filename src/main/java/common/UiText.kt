package common

import android.content.Context
import android.widget.Toast

/** Small text helpers of the live run screen. */
object UiText {
    /** The builder's text followed by the unit and the suffix, e.g. "平均配速 5:30 /" + "km" + " · 仅参考". */
    @JvmStatic
    fun withUnit(builder: StringBuilder, unit: String, suffix: String): String =
        builder.append(unit).append(suffix).toString()

    /** Shows the string [textRes] of [language] as a toast on [context]. */
    @JvmStatic
    fun toast(language: Context, textRes: Int, context: Context, duration: Int) {
        Toast.makeText(context, language.getString(textRes), duration).show()
    }
}
