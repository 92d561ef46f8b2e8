package androidx.recyclerview.widget;

import com.example.relay_apk.ui.GrowthState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A growth level at a given XP total, under its shrunk name: a the level number, b its floor XP,
 * c the progress percent, d the XP still needed, e the title and f the next level's XP (null at the
 * top level). i() reads the server's level object with the same rules as GrowthState.
 */
public final class l0_2 {
    public final int a;
    public final int b;
    public final int c;
    public final int d;
    public final Object e;
    public final Object f;

    public l0_2(int level, int floor, int progress, int toNext, String title, Integer next) {
        this.a = level;
        this.b = floor;
        this.c = progress;
        this.d = toNext;
        this.e = title;
        this.f = next;
    }

    /** The level object for totalXp; an inconsistent object throws IllegalArgumentException. */
    public static l0_2 i(int totalXp, JSONObject level) throws JSONException {
        int number = GrowthState.readNonNegativeInt("number", level);
        String title = level.getString("title").trim();
        int floor = GrowthState.readNonNegativeInt("floor", level);
        Integer next = level.get("next") == JSONObject.NULL ? null : GrowthState.readNonNegativeInt("next", level);
        int progress = GrowthState.readNonNegativeInt("progress", level);
        int toNext = GrowthState.readNonNegativeInt("to_next", level);
        if (number < 1 || number > 10 || title.isEmpty() || title.length() > 24 || floor > totalXp || progress > 100
                || !GrowthState.isLevelConsistent(number, floor, next)
                || (next == null && (progress != 100 || toNext != 0))
                || (next != null && (totalXp >= next || toNext != next - totalXp
                || progress != (int) Math.floor((totalXp - floor) * 100.0 / (next - floor) + 0.5)))) {
            throw new IllegalArgumentException("inconsistent level");
        }
        return new l0_2(number, floor, progress, toNext, title, next);
    }
}
