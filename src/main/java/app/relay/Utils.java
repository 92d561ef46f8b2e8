/*
 * Static helpers that share no state. They convert between int codes and names (network types,
 * record states, modes, actions, completion outcomes), apply fragment-state codes to a view's
 * parent and visibility, and fold hash steps. Others build strings, copy maps and set text views
 * to strings ending in localized text.
 */
package app.relay;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.u_2;
import androidx.recyclerview.widget.RecyclerView;

import app.journey.TextJoiner;
import app.i18n.LanguageStrings;
import app.state.StateOrdinals;

import com.example.relay_apk.App;
import com.huawei.secure.android.common.encrypt.utils.b_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public abstract class Utils {
    /**
     * Codes 1 to 6 map to names; any other value, 0 included, returns the four-letter string
     * "null", not a null reference.
     */
    public static String networkTypeName(int networkType) {
        switch (networkType) {
            case 1:
                return "NOT_REQUIRED";
            case 2:
                return "CONNECTED";
            case 3:
                return "UNMETERED";
            case 4:
                return "NOT_ROAMING";
            case 5:
                return "METERED";
            case 6:
                return "TEMPORARILY_UNMETERED";
            default:
                return "null";
        }
    }

    /**
     * PENDING gives 1 and SUCCEEDED gives 2. A null name throws NullPointerException and any other
     * name throws IllegalArgumentException naming the enum, so 0 is never returned.
     */
    public static int parseRecordState(final String name) {
        if (name == null) throw new NullPointerException("Name is null");
        if (name.equals("PENDING")) return 1;
        if (name.equals("SUCCEEDED")) return 2;
        throw new IllegalArgumentException("No enum constant " + "com.example.relay_apk.coach.PlanActionCoordinator.RecordState" + "." + name);
    }

    /**
     * MANUAL, DYNAMIC and ADVENTURE (the indoor experience modes) become 1 to 3. A null name throws
     * NullPointerException and an unknown name throws IllegalArgumentException.
     */
    public static int modeCode(final String name) {
        if (name == null) throw new NullPointerException("Name is null");
        if (name.equals("MANUAL")) return 1;
        if (name.equals("DYNAMIC")) return 2;
        if (name.equals("ADVENTURE")) return 3;
        throw new IllegalArgumentException("No enum constant " + "app.workout.GameSession.Mode" + "." + name);
    }

    /**
     * ACCEPT, SKIP and RESCHEDULE give 1 to 3, the same codes actionName turns back into lowercase
     * names. Null and unknown names throw as in parseRecordState.
     */
    public static int parseAction(final String name) {
        if (name == null) throw new NullPointerException("Name is null");
        if (name.equals("ACCEPT")) return 1;
        if (name.equals("SKIP")) return 2;
        if (name.equals("RESCHEDULE")) return 3;
        throw new IllegalArgumentException("No enum constant " + "com.example.relay_apk.coach.PlanSessionContract.Action" + "." + name);
    }

    /**
     * The code is first turned into an ordinal. Ordinal 0 detaches the view from its parent, 1
     * makes it VISIBLE, 2 GONE and 3 INVISIBLE, and any other ordinal leaves the view unchanged.
     */
    public static final void applyFragmentState(View v, int fragmentState) {
        switch (StateOrdinals.ordinal(fragmentState)) {
            case 0:
                ViewGroup parent1 = (ViewGroup) v.getParent();
                // A view with no parent is skipped, so a second detach does nothing.
                if (parent1 != null) {
                    // The toString calls run only when verbose logging is on for the
                    // FragmentManager tag, and their results are discarded.
                    if (Log.isLoggable("FragmentManager", 2)) {
                        v.toString();
                        parent1.toString();
                    }
                    parent1.removeView(v);
                }
                break;
            case 1:
                if (Log.isLoggable("FragmentManager", 2)) {
                    Objects.toString(v);
                }
                v.setVisibility(View.VISIBLE);
                break;
            case 2:
                if (Log.isLoggable("FragmentManager", 2)) {
                    Objects.toString(v);
                }
                v.setVisibility(View.GONE);
                break;
            case 3:
                if (Log.isLoggable("FragmentManager", 2)) {
                    Objects.toString(v);
                }
                v.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * VISIBLE gives 2, GONE 3 and INVISIBLE 4, so the codes do not follow the View constants'
     * order. Any other value throws IllegalArgumentException carrying that value.
     */
    public static int toViewVisibility(int state) {
        switch (state) {
            case View.VISIBLE:
                return 2;
            case View.INVISIBLE:
                return 4;
            case View.GONE:
                return 3;
            default:
                throw new IllegalArgumentException(TextJoiner.joinInt(state, "Unknown visibility "));
        }
    }

    public static int getViewState(View v) {
        // A VISIBLE view with alpha exactly 0 shows nothing, so it gets 4, the same code as
        // INVISIBLE.
        if (v.getAlpha() == 0.0f && v.getVisibility() == View.VISIBLE) {
            return 4;
        }
        return toViewVisibility(v.getVisibility());
    }

    /**
     * Codes 1 to 3 give completed, partial and aborted; any other code throws NullPointerException
     * through throw null.
     */
    public static String completionName(int completion) {
        switch (completion) {
            case 1:
                return "completed";
            case 2:
                return "partial";
            case 3:
                return "aborted";
            default:
                throw null;
        }
    }

    /**
     * Reverses parseAction's codes: 1 accept, 2 skip, 3 reschedule. Any other code throws
     * NullPointerException.
     */
    public static String actionName(int action) {
        switch (action) {
            case 1:
                return "accept";
            case 2:
                return "skip";
            case 3:
                return "reschedule";
            default:
                throw null;
        }
    }

    /**
     * One hash-folding step, (hash(value) + base) * mult: value 5, base 7 and mult 31 give (5 + 7)
     * * 31 = 372. Overflow wraps silently.
     */
    public static int hashInt(int value, int base, int mult) {
        int result = Integer.hashCode(value);
        result += base;
        result *= mult;
        return result;
    }

    /**
     * Same fold with the accumulator passed first: (i + hash(value)) * mult.
     */
    public static int hashLong(int i, int mult, long value) {
        return (i + Long.hashCode(value)) * mult;
    }

    public static int hashString(int i, int mult, String value) {
        // value must be non-null or hashCode throws NullPointerException.
        return (i + value.hashCode()) * mult;
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, so i 0, mult 31 and true give
     * 38161.
     */
    public static int hashBoolean(int i, int mult, boolean value) {
        return (i + Boolean.hashCode(value)) * mult;
    }

    /**
     * Consumes one element and returns the exception rather than throwing it. next() throws on an
     * empty iterator, and getClass throws NullPointerException if the element is null.
     */
    public static ClassCastException castFailure(Iterator iterator) {
        Object o = iterator.next();
        o.getClass();
        return new ClassCastException();
    }

    public static String concatIntsAndStrings(int a, int b, String s1, String s2) {
        // The order is s1, a, s2, b: a 3, b 5, "x" and "-" give "x3-5".
        return new StringBuilder(s1).append(a).append(s2).append(b).toString();
    }

    public static String concatIntString(int total, String s) {
        return total + s;
    }

    public static String concatIntStrings(int a, String s1, String s2) {
        return new StringBuilder(s1).append(a).append(s2).toString();
    }

    /**
     * The string comes before the number: 7 and "n=" give "n=7".
     */
    public static String concatLongString(long l, String s) {
        return new StringBuilder(s).append(l).toString();
    }

    /** Sets the view's text to the built prefix followed by the localized suffix. */
    public static void setLocalizedText(android.content.Context context, String suffix, StringBuilder prefix, TextView view) {
        // prefix is changed in place, so the caller's builder keeps the localized suffix.
        view.setText(prefix.append(LanguageStrings.localize(context, suffix)).toString());
    }

    /** The bikes screen's name for setLocalizedText. */
    public static void appendLocalizedAndShow(android.content.Context context, String suffix, StringBuilder prefix, TextView view) {
        setLocalizedText(context, suffix, prefix, view);
    }

    public static String readText(EditText et) {
        // Leading and trailing whitespace is dropped before returning.
        return et.getText().toString().trim();
    }

    public static String appendViewId(RecyclerView v, StringBuilder sb) {
        // Appends the view's string form and changes the caller's builder in place.
        sb.append(v);
        return sb.toString();
    }

    public static String concatFragment(String s1, u_2 f, String s2) {
        return new StringBuilder(s1).append(f).append(s2).toString();
    }

    public static String concat3(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    public static String appendAll(StringBuilder sb, String a, String b, String c) {
        // The builder is changed in place before being read, so the caller's sb also ends with a,
        // b and c.
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    public static StringBuilder buildBuilder(int a, int b, String head, String mid, String tail) {
        // Returns head + a + mid + b + tail as a builder, still open for more appends.
        return new StringBuilder(head).append(a).append(mid).append(b).append(tail);
    }

    public static StringBuilder newBuilder(String a, String b, String tail) {
        return new StringBuilder(a).append(b).append(tail);
    }

    public static HashMap mapOf(Class key, speedMps.ValueProvider value) {
        // Each call makes a new mutable map holding the one entry.
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    public static Map unmodifiable(HashMap source) {
        // Copying first means later changes to source do not show through the returned read-only
        // map.
        return Collections.unmodifiableMap(new HashMap(source));
    }

    public static Map unmodifiableCopy(HashMap source) {
        return unmodifiable(source);
    }

    public static void showAppName(App app, String appKey, StringBuilder sb, TextView dest) {
        // sb is appended to in place, and its whole contents, not just the localized text, become
        // dest's text.
        sb.append(LanguageStrings.localize(app, appKey));
        dest.setText(sb.toString());
    }

    public static void logError(Exception e, StringBuilder sb, String tag) {
        // A null message appends the text null; the full builder contents are then passed with the
        // tag to b_2.b.
        sb.append(e.getMessage());
        b_2.b(tag, sb.toString());
    }

    // Only null passes; any other value is a failed cast.
    public static void checkNull(Object o) {
        if (o != null) throw new ClassCastException();
    }
}
