package app.journey;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.i18n.LanguageStrings;

/**
 * Small shared text helpers: string joins in argument order, text set on a view, toasts, the
 * main shell's tab names and the position numbers of the app's small enumerations (stored as
 * 1-based numbers, 0 meaning none).
 */
public final class TextJoiner {
    /** The main shell's tabs in order; tab numbers are 1-based. */
    static final String[] TABS = {"HOME", "TRAINING", "CALENDAR", "ME"};
    /** The trainer game's phases in order; phase numbers are 1-based. */
    static final String[] PHASES = {"MANUAL", "WARMUP", "STEADY", "RECOVERY", "COOLDOWN", "FINISHED"};

    private TextJoiner() {
    }

    // ─── joins (all keep argument order) ───

    public static String join(String first, String second) {
        return first + second;
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }

    public static String join(StringBuilder builder, Object middle, String tail) {
        return builder.append(middle).append(tail).toString();
    }

    /** A builder that starts with text. */
    public static StringBuilder join(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder joinWith(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder append(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder builderOf(String text) {
        return new StringBuilder().append(text);
    }

    public static String concat(String first, Object second, String third) {
        return first + second + third;
    }

    public static String concat(StringBuilder builder, Object middle, String tail) {
        return builder.append(middle).append(tail).toString();
    }

    public static String joinTo(StringBuilder builder, Object middle, String tail) {
        return builder.append(middle).append(tail).toString();
    }

    public static String appendAll(StringBuilder builder, Object middle, String tail) {
        return builder.append(middle).append(tail).toString();
    }

    public static String appendAndBuild(StringBuilder builder, Object middle, String tail) {
        return builder.append(middle).append(tail).toString();
    }

    public static String appendBoth(StringBuilder builder, Object middle, String tail) {
        return builder.append(middle).append(tail).toString();
    }

    public static String appendKey(StringBuilder builder, Object middle, String tail) {
        return builder.append(middle).append(tail).toString();
    }

    public static String appendWithSuffix(StringBuilder builder, Object middle, String tail) {
        return builder.append(middle).append(tail).toString();
    }

    public static String build(StringBuilder builder, Object middle, String tail) {
        return builder.append(middle).append(tail).toString();
    }

    public static String joinBuilder(StringBuilder builder, Object middle, String tail) {
        return builder.append(middle).append(tail).toString();
    }

    public static String joinTriple(String first, String second, String third) {
        return first + second + third;
    }

    public static String joinWithSeparator(String first, String second, String third) {
        return first + second + third;
    }

    public static String joinPair(String first, String second) {
        return first + second;
    }

    public static String joinNotice(String first, String second) {
        return first + second;
    }

    public static String key(String first, String second) {
        return first + second;
    }

    public static String appendText(String first, String second) {
        return first + second;
    }

    public static String wrap(String first, String second) {
        return first + second;
    }

    /** text followed by the number, e.g. (3, " Z") gives " Z3". */
    public static String joinNumber(int number, String text) {
        return text + number;
    }

    public static String joinInt(int number, String text) {
        return text + number;
    }

    public static String concatIntString(int number, String text) {
        return text + number;
    }

    // ─── text on views ───

    /** Sets builder + text on view. */
    public static void appendAndSet(StringBuilder builder, CharSequence text, TextView view) {
        view.setText(builder.append(text).toString());
    }

    public static void appendTo(StringBuilder builder, CharSequence text, TextView view) {
        view.setText(builder.append(text).toString());
    }

    public static void appendToView(StringBuilder builder, CharSequence text, TextView view) {
        view.setText(builder.append(text).toString());
    }

    public static void bindSelection(StringBuilder builder, CharSequence text, TextView view) {
        view.setText(builder.append(text).toString());
    }

    public static void setJoinedText(StringBuilder builder, CharSequence text, TextView view) {
        view.setText(builder.append(text).toString());
    }

    /** The localized text appended to builder, set on view. */
    public static void showAppName(Context language, String text, StringBuilder builder, TextView view) {
        view.setText(appendLocalized(language, text, builder));
    }

    /** Adds child to parent with the given width, height and weight. */
    public static void addWeighted(int width, int height, float weight, LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(width, height, weight));
    }

    // ─── localized text (the first argument is the context whose language is used) ───

    /** builder + text in the app's language. */
    public static String appendLocalized(Context language, String text, StringBuilder builder) {
        return builder.append(LanguageStrings.localize(language, text)).toString();
    }

    public static String appendLocalizedAndBuild(Context language, String text, StringBuilder builder) {
        return appendLocalized(language, text, builder);
    }

    public static String appendSuffixed(Context language, String text, StringBuilder builder) {
        return appendLocalized(language, text, builder);
    }

    public static String appendTranslated(Context language, String text, StringBuilder builder) {
        return appendLocalized(language, text, builder);
    }

    public static String appendText(Context language, String text, StringBuilder builder) {
        return appendLocalized(language, text, builder);
    }

    public static String join(Context language, String text, StringBuilder builder) {
        return appendLocalized(language, text, builder);
    }

    public static String joinParts(Context language, String text, StringBuilder builder) {
        return appendLocalized(language, text, builder);
    }

    public static String joinMessage(Context language, String text, StringBuilder builder) {
        return appendLocalized(language, text, builder);
    }

    public static String joinWith(Context language, String text, StringBuilder builder) {
        return appendLocalized(language, text, builder);
    }

    /** Shows text, in the app's language, as a toast of context. */
    public static void showToast(Context language, String text, Context context, int duration) {
        Toast.makeText(context, LanguageStrings.localize(language, text), duration).show();
    }

    public static void show(Context language, String text, Context context, int duration) {
        showToast(language, text, context, duration);
    }

    public static void toast(Context language, String text, Context context, int duration) {
        showToast(language, text, context, duration);
    }

    public static void showMessage(Context language, String text, Context context, int duration) {
        showToast(language, text, context, duration);
    }

    // ─── toasts of a string resource ───

    public static void showToast(Context textContext, int textRes, Context context, int duration) {
        Toast.makeText(context, textContext.getString(textRes), duration).show();
    }

    public static void show(Context textContext, int textRes, Context context, int duration) {
        showToast(textContext, textRes, context, duration);
    }

    public static void showHint(Context textContext, int textRes, Context context, int duration) {
        showToast(textContext, textRes, context, duration);
    }

    public static void showError(Context textContext, int textRes, Context context, int duration) {
        showToast(textContext, textRes, context, duration);
    }

    public static void showMessage(Context textContext, int textRes, Context context, int duration) {
        showToast(textContext, textRes, context, duration);
    }

    // ─── main shell tabs ───

    /** The tab number (1 to 4) of a tab name; an unknown name throws IllegalArgumentException. */
    public static int parseTab(String name) {
        if (name == null) throw new NullPointerException("Name is null");
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(name)) return i + 1;
        }
        throw new IllegalArgumentException("No tab " + name);
    }

    /** The name of a tab number (1 to 4); 0 (no tab) gives null. */
    public static String tabName(int tab) {
        if (tab == 0) return null;
        return TABS[tab - 1];
    }

    // ─── enumerations stored as 1-based numbers ───

    /** The name of a trainer game phase number (1 to 6). */
    public static String phaseLabel(int phase) {
        if (phase < 1 || phase > PHASES.length) throw new IllegalArgumentException("No phase " + phase);
        return PHASES[phase - 1];
    }

    /** The 0-based position of a 1-based value; 0 (none) throws. */
    public static int ordinal(int value) {
        if (value == 0) throw new NullPointerException();
        return value - 1;
    }

    public static int bucket(int value) {
        return ordinal(value);
    }

    public static int scopeIndex(int value) {
        return ordinal(value);
    }

    /** The values 1 to count of an enumeration. */
    public static int[] rangeIndices(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = i + 1;
        return values;
    }

    /** Rejects the value 0 (none) of a required parameter. */
    public static void check(int value, String name) {
        if (value == 0) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    /** Linear step from current towards next: base + (next - current) * fraction. */
    public static double lerp(double next, double current, double fraction, double base) {
        return base + (next - current) * fraction;
    }
}
