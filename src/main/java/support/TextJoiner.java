package support;

/** The slots of an ordinal map: one per constant of the mapped enum. */
public final class TextJoiner {
    private TextJoiner() { }

    public static int[] createSlots(int count) {
        return new int[count];
    }
}
