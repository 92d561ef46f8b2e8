/*
 * Mutable holder for one pointer's position, movement delta, pressure, size and pressed flag.
 */
package app.touch;

public final class PointerSample {
    public float x;
    public float y;

    public float dx;
    public float dy;

    public float pressure;
    public float size;

    public boolean pressed;
}
