package app.map;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/**
 * Adds nothing to BitmapTileSourceBase except its own distinct type.
 */
public final class TiandituTileSource extends BitmapTileSourceBase {

        public TiandituTileSource(String name, int minZoom, int maxZoom, int tileSize,
                                  String imageFilenameEnding) {
            super(name, minZoom, maxZoom, tileSize, imageFilenameEnding);
        }
    }
