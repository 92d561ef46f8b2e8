package app.map;

import tilesource.BaseTileSource;

/**
 * Adds nothing to BaseTileSource except its own distinct type.
 */
public final class TiandituTileSource extends BaseTileSource {

        public TiandituTileSource(String name, int minZoom, int maxZoom, int tileSize,
                                  String imageFilenameEnding) {
            super(name, minZoom, maxZoom, tileSize, imageFilenameEnding);
        }
    }
