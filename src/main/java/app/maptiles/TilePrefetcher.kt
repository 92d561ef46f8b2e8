package app.maptiles

import app.maptiles.area.TileIndexIterator

/** Tiles to draw ahead of time: the pending indices, the memory cache they go to and the providers asked for them. */
class TilePrefetcher(
    val pendingTiles: TileIndexIterator,
    val memoryCache: TileMemoryCache,
    val providers: ArrayList<*>,
) {
    val lock = Any()
}
