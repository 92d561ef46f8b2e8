package app.common;

/**
 * One video frame's playhead: the route index it has reached, the point drawn there (a blended
 * point between two samples) and the frame kind.
 */
public final class FrameState {
    public final int index;
    public final Object target;
    public final int kind;

    public FrameState(int index, Object target, int kind) {
        this.index = index;
        this.target = target;
        this.kind = kind;
    }
}
