/*
 * Immutable holder of one double x and y coordinate pair.
 */
package app.video;

public final class PointD {
    public final double pointX;
    public final double pointY;

    public PointD(final double x, final double y) {
        pointX = x;
        pointY = y;
    }
}
