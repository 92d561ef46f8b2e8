/*
 * Collects the distinct tile keys that osmdroid's tile loop visits. Tiles deeper than zoom 18 are
 * mapped to their zoom 18 ancestor, so the set lists the tiles that actually need downloading.
 */
package app.map;

import java.util.HashSet;

import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.TileLooper;
import org.osmdroid.views.Projection;

public final class TileKeyCollector extends TileLooper {
        public final HashSet<Long> tileKeys = new HashSet<>();

        public TileKeyCollector(Projection mapInterface, boolean draw, boolean shift) {
            // The projection argument is not stored.
            super(draw, shift);
        }

        @Override
        public final void handleTile(long tileKey, int x, int y) {
            // The zoom sits in the top bits of the key. Zooms outside 1..22 are skipped.
            int tileZoom = (int) (tileKey >> 58);
            if (tileZoom < 1 || tileZoom > 22) return;
            // Tiles deeper than zoom 18 are served from their zoom 18 ancestor.
            int downloadZoom = Math.min(18, tileZoom);
            // For example, zoom 20 at x 1000 shifts by 2, giving x 250 at zoom 18.
            int shift = tileZoom - downloadZoom;
            tileKeys.add(MapTileIndex.getTileIndex(downloadZoom,
                    MapTileIndex.getX(tileKey) >> shift, MapTileIndex.getY(tileKey) >> shift));
        }
    }
