package emoji

import androidx.emoji2.text.FontRequestEmojiCompatConfig

/** EmojiCompat set up to load its font from the loader's provider (the served emoji2 does the work). */
class EmojiConfig(loader: EmojiFontLoader) :
    FontRequestEmojiCompatConfig(loader.context, loader.request.toFontRequest())
