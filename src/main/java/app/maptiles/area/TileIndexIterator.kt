package app.maptiles.area

/** Walks the map-tile indices of an area, in order. */
class TileIndexIterator(private val indices: List<Long>) : Iterator<Long> {
    private var position = 0
    override fun hasNext(): Boolean = position < indices.size
    override fun next(): Long = indices[position++]
}
