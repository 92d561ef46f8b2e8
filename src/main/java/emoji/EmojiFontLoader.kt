package emoji

import android.content.Context
import fonts.FontRequestSpec

/** Where the emoji font comes from: the font provider named by request. */
class EmojiFontLoader(val context: Context, val request: FontRequestSpec)
