package time.duration;

/** The storage scale of a duration value: nanoseconds, one bit left for the unit flag. */
public final class DurationUnits {
    public static final int SCALE = 1;

    private DurationUnits() { }
}
