/*
 * Builds the Web Mercator tile grid that covers a fixed-size pixel viewport. fromRoute picks the
 * deepest zoom from 18 down to 1 at which a route fits inside padding above a bottom overlay. It
 * handles routes that cross the antimeridian and then passes the centre to the constructor, which
 * lists the tiles and their offsets. Positions are in world units from 0 to 1, and a world is 256
 * × 2^zoom pixels wide.
 */
package app.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MapViewport {
        public final int width;
        public final int height;
        public final int zoom;
        public final double minX;
        public final double originX;
        public final double originY;
        public final double worldSize;
        public final List<MapTile> tiles;

        /**
         * centerX and centerY are in world units. westX is only stored as minX.
         */
        public MapViewport(int width, int height, int zoom, double centerX, double centerY, double westX) {
            this.width = width;
            this.height = height;
            this.zoom = zoom;
            this.minX = westX;
            // For example, zoom 2 gives a 1024-pixel world.
            worldSize = (1 << zoom) * 256.0d;
            // This is the pixel position of the viewport's top-left corner: centerX 0.5, zoom 2
            // and width 512 give 512 - 256 = 256.
            originX = centerX * worldSize - width / 2.0d;
            originY = centerY * worldSize - height / 2.0d;
            ArrayList<MapTile> tiles = new ArrayList<>();
            int minY = (int) Math.floor(originY / 256.0d);
            // nextDown keeps an edge that lands exactly on a tile boundary from adding a row. With
            // originY 0 and height 256, maxY is floor(255.99…/256) = 0, so there is one row.
            int maxY = (int) Math.floor(Math.nextDown(originY + height) / 256.0d);
            for (int y = minY; y <= maxY; y++) {
                // Rows do not wrap, so a viewport above or below the world is rejected.
                if (y < 0 || y >= 1 << zoom) {
                    throw new IllegalArgumentException("Map outside Mercator world");
                }
                int minX = (int) Math.floor(originX / 256.0d);
                int maxX = (int) Math.floor(Math.nextDown(originX + width) / 256.0d);
                for (int x = minX; x <= maxX; x++) {
                    // Columns wrap with floorMod: at zoom 2, column -1 becomes tile 3. The offset
                    // uses the unwrapped column, so that tile is still drawn left of the origin.
                    tiles.add(new MapTile(Math.floorMod(x, 1 << zoom), y,
                            x * 256.0d - originX, y * 256.0d - originY));
                }
            }
            // Rejects an empty grid or more than 35 tiles.
            if (tiles.isEmpty() || tiles.size() > 35) {
                throw new IllegalArgumentException("Map tile budget exceeded");
            }
            this.tiles = Collections.unmodifiableList(tiles);
        }

        public static MapViewport fromRoute(ArrayList<double[]> points, int width, int height, int padding, int overlayHeight) {
            // Requires 64–1536 × 64–1024 pixels, room left after padding and overlay, and at least
            // two points.
            if (width < 64 || height < 64 || width > 1536 || height > 1024
                    || padding < 0 || overlayHeight < 0 || width <= padding * 2
                    || height <= padding * 2 + overlayHeight || points.size() < 2) {
                throw new IllegalArgumentException("Invalid map viewport");
            }
            ArrayList<Double> xValues = new ArrayList<>();
            double minLat = Double.POSITIVE_INFINITY;
            double maxLat = Double.NEGATIVE_INFINITY;
            for (double[] point : points) {
                validateCoordinate(point);
                // Maps longitude -180..180 to 0..1. Subtracting the floor wraps 180 to 0, so both
                // edges land on the same value.
                double x = (point[1] + 180.0d) / 360.0d;
                xValues.add(x - Math.floor(x));
                minLat = Math.min(minLat, mercatorY(point[0]));
                maxLat = Math.max(maxLat, mercatorY(point[0]));
            }
            Collections.sort(xValues);
            // Start the horizontal span after the widest gap so routes across the antimeridian stay together.
            double originX = xValues.get(0);
            double maxGap = -1.0d;
            for (int i = 0; i < xValues.size(); i++) {
                double next = i + 1 < xValues.size() ? xValues.get(i + 1) : xValues.get(0) + 1.0d;
                double gap = next - xValues.get(i);
                if (gap > maxGap) {
                    maxGap = gap;
                    // For xs 0.05 and 0.95, the gaps are 0.9 and 0.1. The 0.9 gap wins, so the
                    // span starts at 0.95 and 0.05 becomes 1.05, giving a width of 0.1.
                    originX = i + 1 < xValues.size() ? next : xValues.get(0);
                }
            }
            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            for (double value : xValues) {
                // Values before the start are shifted by one whole world, so minX..maxX is
                // contiguous and may exceed 1.
                double adjusted = value < originX ? value + 1.0d : value;
                minX = Math.min(minX, adjusted);
                maxX = Math.max(maxX, adjusted);
            }
            int zoom = 18;
            // The loop stops at the first zoom that fits. If none fits it ends at 1, which the
            // check below catches.
            for (; zoom > 1; zoom--) {
                double worldSize = 256.0d * (1 << zoom);
                if ((maxX - minX) * worldSize <= width - padding * 2
                        && (maxLat - minLat) * worldSize <= height - padding * 2 - overlayHeight) {
                    break;
                }
            }
            double fittedWorldSize = 256.0d * (1 << zoom);
            if ((maxX - minX) * fittedWorldSize > width - padding * 2
                    || (maxLat - minLat) * fittedWorldSize > height - padding * 2 - overlayHeight) {
                throw new IllegalArgumentException("Route exceeds map viewport");
            }
            // Dividing by twice the world size turns pixels into half-heights. minCenterY is half
            // the viewport height in world units, so clamping keeps the viewport inside the world
            // vertically. The overlay term moves the centre down by half the overlay height, which
            // places the route above it.
            double worldSize = fittedWorldSize * 2.0d;
            double minCenterY = height / worldSize;
            double idealY = (minLat + maxLat) / 2.0d + overlayHeight / worldSize;
            double centerY = Math.max(minCenterY, Math.min(1.0d - minCenterY, idealY));
            double viewportOriginY = centerY * fittedWorldSize - height / 2.0d;
            // After clamping, this rechecks that the route stays inside the top padding and above
            // the overlay. The 1e-6 margin absorbs rounding.
            if (minLat * fittedWorldSize - viewportOriginY < padding - 1e-6d
                    || maxLat * fittedWorldSize - viewportOriginY > height - padding - overlayHeight + 1e-6d) {
                throw new IllegalArgumentException("Route exceeds map latitude boundary");
            }
            // The centre x may exceed 1; the constructor wraps columns with floorMod. The span
            // start is passed as westX.
            return new MapViewport(width, height, zoom, (minX + maxX) / 2.0d, centerY,
                    originX);
        }

        public static void validateCoordinate(double[] point) {
            if (point == null || point.length < 2 || !Double.isFinite(point[0]) || !Double.isFinite(point[1])
                    || Math.abs(point[0]) > 85.0511287798066 || Math.abs(point[1]) > 180.0d) {
                throw new IllegalArgumentException("Invalid map coordinate");
            }
        }

        /**
         * Returns 0 at the northern limit, 0.5 at the equator and 1 at the southern limit.
         */
        public static double mercatorY(double latitude) {
            double radians = Math.toRadians(latitude);
            return (1.0d - Math.log(Math.tan(radians / 2.0d + Math.PI / 4.0d)) / Math.PI) / 2.0d;
        }
    }
