/*
 * Static helpers for finishing concatenations, blending floats linearly and formatting with %s
 * markers. The builder variants append to the passed builder itself and return its full text, so
 * the caller's builder keeps the appended parts.
 */
package app.text;

import java.util.Map;

/** Small string building helpers; every join keeps argument order. */
public final class StringFormat {
    private StringFormat() {
    }

    public static String concat(StringBuilder builder, Object middle, String tail) {
        return builder.append(middle).append(tail).toString();
    }

    public static String concat(String head, Object tail) {
        return head + tail;
    }

    public static String format(StringBuilder builder, Object middle, String tail) {
        return builder.append(middle).append(tail).toString();
    }

    public static String format(String head, String tail) {
        return head + tail;
    }

    public static String appendTail(StringBuilder builder, int number, String tail) {
        return builder.append(number).append(tail).toString();
    }

    /** base + (end - start) * fraction. */
    public static float addScaledDifference(float end, float start, float fraction, float base) {
        return base + (end - start) * fraction;
    }

    /**
     * Same formula as addScaledDifference: (10, 2, 0.5, 1) gives 1 + 8 × 0.5 = 5.
     */
    public static float lerp(float end, float start, float fraction, float base) {
        return base + (end - start) * fraction;
    }

    /** Puts two labels into labels under their keys. */
    public static void putPair(int firstKey, Map<Integer, String> labels, String firstLabel, int secondKey, String secondLabel) {
        labels.put(firstKey, firstLabel);
        labels.put(secondKey, secondLabel);
    }

    /**
     * Replaces each "%s" of template with the next argument; arguments left over are appended in
     * square brackets.
     */
    public static String lenientFormat(String template, Object... args) {
        // A null template is formatted as the text "null".
        String text = String.valueOf(template);
        // A null argument array prints as one placeholder argument instead of throwing.
        if (args == null) args = new Object[]{"(Object[])null"};
        // Reserves about 16 characters per argument beyond the template.
        StringBuilder out = new StringBuilder(text.length() + 16 * args.length);
        int start = 0;
        int i = 0;
        while (i < args.length) {
            int at = text.indexOf("%s", start);
            // When markers run out before the arguments do, the rest go into the bracketed tail
            // below.
            if (at == -1) break;
            out.append(text, start, at).append(args[i++]);
            start = at + 2;
        }
        out.append(text, start, text.length());
        // Example: ("a %s b", 1, 2) gives "a 1 b [2]", while ("%s %s", 1) gives "1 %s", because a
        // marker without an argument stays as written.
        if (i < args.length) {
            out.append(" [").append(args[i++]);
            while (i < args.length) out.append(", ").append(args[i++]);
            out.append(']');
        }
        return out.toString();
    }
}
