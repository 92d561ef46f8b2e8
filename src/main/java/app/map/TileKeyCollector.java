package app.map;

import java.util.HashSet;

import mapview.MapProjection;
import tiles.TileIndex;
import tiles.TileVisitor;

public final class TileKeyCollector extends TileVisitor {
        public final HashSet<Long> tileKeys = new HashSet<>();

        public TileKeyCollector(MapProjection mapInterface, boolean draw, boolean shift) {
            super(draw, shift);
        }

        @Override
        public final void onTile(int count, int index, long tileKey) {
            // The bits from 58 upward hold the zoom. Keys with a zoom outside 1..22 are ignored.
            int tileZoom = (int) (tileKey >> 58);
            if (tileZoom < 1 || tileZoom > 22) return;
            // Tiles deeper than zoom 18 are served from their zoom 18 ancestor.
            int downloadZoom = Math.min(18, tileZoom);
            int shift = tileZoom - downloadZoom;
            tileKeys.add(TileIndex.encode(downloadZoom,
                    TileIndex.getX(tileKey) >> shift, TileIndex.getY(tileKey) >> shift));
        }
    }
