package app.text;

/** Small texts of the workout screens. */
public final class Texts {
    private Texts() {
    }

    /** The number between two texts: (30, "A ", " min") gives "A 30 min". */
    public static String join(int number, String prefix, String suffix) {
        return prefix + number + suffix;
    }

    /** The status of a plan evaluation code: 1 completed, 2 partial, anything else aborted. */
    public static String statusName(int code) {
        return code == 1 ? "completed" : code == 2 ? "partial" : "aborted";
    }
}
