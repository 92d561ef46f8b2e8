package app.maptiles.provider

import java.util.concurrent.atomic.AtomicReference

/** A tile provider backed by a tile source whose status says how it may be used. */
abstract class TileLayer : TileProvider() {
    val tileSource = AtomicReference<Any?>()
}
