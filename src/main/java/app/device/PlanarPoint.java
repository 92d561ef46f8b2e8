/*
 * Immutable x, y pair; HudRoute.project fills it with normalized [0,1] frame coordinates.
 */
package app.device;

public final class PlanarPoint {
    public final double x;
    public final double y;

    public PlanarPoint(double x, double y) { this.x = x; this.y = y; }
}
