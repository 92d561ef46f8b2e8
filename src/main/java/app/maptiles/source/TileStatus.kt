package app.maptiles.source

/** Usage policy of a tile source; flag 2 forbids bulk downloading ahead of time. */
class TileStatus(val policy: Policy) {
    class Policy(val flags: Int)
}
