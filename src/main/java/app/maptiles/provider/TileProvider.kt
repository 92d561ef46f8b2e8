package app.maptiles.provider

import android.graphics.drawable.Drawable

/** A source of map tiles. */
abstract class TileProvider {
    /** Loads tiles of this provider. */
    interface Loader {
        @Throws(TileException::class)
        fun loadTile(index: Long): Drawable?
    }

    abstract fun tileLoader(): Loader
}
