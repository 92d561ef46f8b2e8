package app.recap;

/**
 * Touch state of a scroll view holding maps: whether a map owns the gesture, and whether its
 * events still go to the children. Both false until set.
 */
public final class StateFlags {
    public boolean mapTouchActive;
    public boolean forwardToChildren;
}
