package app.font

import android.graphics.Typeface

/** Told when a requested font has loaded. */
fun interface FontLoadCallback {
    fun onFontLoaded(typeface: Typeface)
}
