/*
 * Holds a float rectangle and computes the largest rectangle with a source's aspect ratio that
 * fits an available area, centred in it; contains tests a point against it.
 */
package app.jalvenor;

public final class Viewport {
    public final float left;
    public final float top;
    public final float width;
    public final float height;

    public Viewport(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public static Viewport fitViewport(int sourceWidth, int sourceHeight,
                                        float originX, float originY,
                                        float availableWidth, float availableHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0 || !Float.isFinite(originX)
            || !Float.isFinite(originY) || !Float.isFinite(availableWidth)
            || !Float.isFinite(availableHeight) || availableWidth < 0 || availableHeight < 0) {
            throw new IllegalArgumentException("invalid_jalvenor_viewport");
        }
        // The smaller scale wins so both sides fit; e.g. 200x100 into 400x400 from origin 0,0
        // gives scale 2, size 400x200, left 0 and top 100.
        double scale = Math.min(availableWidth / (double) sourceWidth, availableHeight / (double) sourceHeight);
        float width = (float) (sourceWidth * scale);
        float height = (float) (sourceHeight * scale);
        return new Viewport(
            originX + (availableWidth - width) / 2f,
            originY + (availableHeight - height) / 2f, width, height);
    }

    /**
     * Edges count as inside; a zero-size viewport or a NaN coordinate never contains a point.
     */
    public final boolean contains(float x, float y) {
        return width > 0 && height > 0 && Float.isFinite(x) && Float.isFinite(y)
            && x >= left && x <= left + width && y >= top && y <= top + height;
    }
}
