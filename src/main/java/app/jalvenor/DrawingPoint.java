/*
 * Immutable drawing coordinate whose x and y must both be finite and lie within 0 to 1 inclusive.
 */
package app.jalvenor;

public final class DrawingPoint {
    public final float x;
    public final float y;

    public DrawingPoint(float x, float y) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || x < 0 || x > 1 || y < 0 || y > 1) {
            throw new IllegalArgumentException("invalid_drawing_point");
        }
        this.x = x;
        this.y = y;
    }
}
