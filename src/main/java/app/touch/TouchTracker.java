package app.touch;

/**
 * Mutable touch state held in public fields. Four parallel arrays of 20 slots share an index, so
 * one entry's x, y, time and id sit at the same position in each. The down point, gesture flags,
 * last position and velocity are kept in single fields.
 */
public final class TouchTracker {
    public final float[] xs = new float[20];
    public final float[] ys = new float[20];
    public final float[] times = new float[20];
    public final int[] ids = new int[20];

    public float downX;
    public float downY;
    public long downTime;
    public boolean isDown;

    public boolean isLongPress;
    public boolean isMoving;
    public boolean isSwiping;

    public float lastX;
    public float lastY;
    public float velocityX;
    public float velocityY;
}
