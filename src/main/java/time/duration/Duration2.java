package time.duration;

import aiui.util.BindingSupport;

/** Helpers for encoded duration values. */
public abstract class Duration2 implements Comparable {
    public static final int ZERO_SIGN = 0;
    public static final long INFINITE;
    public static final long NEG_INFINITE;

    static {
        // Reading the field makes sure DurationUnits is initialized first.
        int scale = DurationUnits.SCALE;
        INFINITE = BindingSupport.encodeDurationRaw(4611686018427387903L);
        NEG_INFINITE = BindingSupport.encodeDurationRaw(-4611686018427387903L);
    }

    /**
     * Adds {@code increment}, given in units a million times finer, to
     * {@code durationRaw}; sums out of range are clamped before encoding.
     */
    public static final long addRaw(long durationRaw,
                                    long increment) {
        final long secQ = 1000000;
        final long sec = increment / secQ;
        long r = durationRaw + sec;
        // The bounds keep r * 1000000, shifted left once, inside a long. For example, durationRaw
        // 5 plus increment 2500000 gives sec 2, r 7 and (7000000 + 500000) << 1 = 15000000.
        if (-4611686018426L <= r
                && r < 4611686018427L) {
            int scale = DurationUnits.SCALE;
            return (r * secQ + (increment - sec * secQ)) << 1;
        }
        // Out-of-range sums are clamped to the same limits used for INFINITE and NEG_INFINITE.
        return BindingSupport.encodeDurationRaw(kotlin.ranges.RangesKt
            .coerceIn(r, -4611686018427387903L,
                4611686018427387903L));
    }

    public static final boolean isInfinite(long d) {
        return d == INFINITE || d == NEG_INFINITE;
    }

}
