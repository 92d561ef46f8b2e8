package app.maptiles.provider

/** A tile could not be loaded. */
class TileException(message: String?) : Exception(message)
