package emoji

import android.content.Context

/** Where the emoji font comes from: the font provider named by request. */
class EmojiFontLoader(val context: Context, val request: FontRequestSpec)
