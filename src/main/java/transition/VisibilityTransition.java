package transition;

/** Fades views that appear (mode 1) or disappear (mode 2). */
public class VisibilityTransition extends Transition {
    public static final int MODE_IN = 1;
    public static final int MODE_OUT = 2;
    public final int mode;

    public VisibilityTransition(int mode) {
        this.mode = mode;
    }
}
