package app.route;

/**
 * One sampled point of a drawn stroke: its position on the map and on the screen.
 */
public final class StrokePoint {
    public final double latitude;
    public final double longitude;
    public final float xPx;
    public final float yPx;

    public StrokePoint(double latitude, double longitude, float xPx, float yPx) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.xPx = xPx;
        this.yPx = yPx;
    }
}
