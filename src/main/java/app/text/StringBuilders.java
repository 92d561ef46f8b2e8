/*
 * Static factories that return a new StringBuilder with one, two or three texts appended in order.
 * of, startWith and startBuilder with one text all behave the same.
 */
package app.text;

/** Builders started with the given text, in argument order. */
public final class StringBuilders {
    /**
     * Not instantiable; only the static methods are used.
     */
    private StringBuilders() {
    }

    public static StringBuilder of(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder of(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    public static StringBuilder startWith(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder startBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder joinBuilder(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }
}
