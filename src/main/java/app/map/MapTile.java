/*
 * Holds one map tile's wrapped column and row indices and its top-left pixel offset from the
 * viewport origin, narrowed to float.
 */
package app.map;

public final class MapTile {
        public final int tileX;
        public final int tileY;
        public final float offsetX;
        public final float offsetY;

        public MapTile(int tileX, int tileY, double offsetX, double offsetY) {
            this.tileX = tileX;
            this.tileY = tileY;
            this.offsetX = (float) offsetX;
            this.offsetY = (float) offsetY;
        }
    }
