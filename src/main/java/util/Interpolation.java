package util;

/** Linear helpers for the scene drawings. */
public final class Interpolation {
    private Interpolation() {
    }

    /**
     * The point `from` moved away from `toward` by factor, measured from origin: origin + (from -
     * toward) × factor. A non-finite result gives origin.
     */
    public static float extend(float from, float toward, float factor, float origin) {
        float value = origin + (from - toward) * factor;
        return Float.isFinite(value) ? value : origin;
    }
}
