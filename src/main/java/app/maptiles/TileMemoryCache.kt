package app.maptiles

import android.graphics.drawable.Drawable

/** Map tiles held in memory, by tile index. */
class TileMemoryCache {
    val tiles = HashMap<Long, Drawable>()

    fun getTile(index: Long): Drawable? = synchronized(tiles) { tiles[index] }
}
