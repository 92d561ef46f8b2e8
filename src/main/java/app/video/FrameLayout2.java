/*
 * Computes a letterboxed layout for a share-video frame: it picks a fixed design canvas by
 * orientation, scales it uniformly to fit the real frame size, centers it, and supplies fixed
 * per-orientation positions in canvas units.
 */
package app.video;

public final class FrameLayout2 {
    public final boolean landscape;
    public final int canvasWidth;
    public final int canvasHeight;
    public final double scale;
    public final double offsetX;
    public final double offsetY;
    public final double titleTop;
    public final double dateTop;
    public final double footerY;
    public final double statsTop;
    public final double distanceTop;
    public final double paceTop;
    public final double chartTop;
    public final double mapWidth;
    public final double mapHeight;
    public final double brandSize;

    public FrameLayout2(final int width, final int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid frame size");
        }
        // True for frames taller than wide, which selects the 540x960 canvas; a square frame takes
        // the 960x540 one.
        landscape = height > width;
        canvasWidth = landscape ? 540 : 960;
        canvasHeight = landscape ? 960 : 540;
        // Uniform fit with centering offsets; for 1080x1080, scale = min(1080/960, 1080/540) =
        // 1.125 and offsetY = (1080 - 607.5) / 2 = 236.25.
        scale = Math.min((double) width / canvasWidth, (double) height / canvasHeight);
        offsetX = (width - canvasWidth * scale) / 2;
        offsetY = (height - canvasHeight * scale) / 2;
        titleTop = landscape ? 105 : 54;
        dateTop = landscape ? 150 : 80;
        footerY = 330;
        statsTop = landscape ? 70 : 54;
        distanceTop = landscape ? 516 : 444;
        paceTop = landscape ? 400 : 330;
        chartTop = landscape ? 88 : 64;
        mapWidth = landscape ? 270 : 691.2;
        mapHeight = landscape ? 710.4 : 226.8;
        brandSize = landscape ? 74 : 62;
    }

    public final double deviceRowHeight(final int count) {
        if (count < 0 || count > 6) {
            throw new IllegalArgumentException("invalid device count");
        }
        // Devices fill two per row, so 5 devices give 3 rows and 57.0; a layout with landscape
        // false always returns 0.
        final int rows = (count + 1) / 2;
        return landscape && rows > 0 ? rows * 15 + 12.0 : 0.0;
    }
}
