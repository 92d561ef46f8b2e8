/*
 * Immutable snapshot of a user's experience points, level, daily check-in streak and last seven
 * days of check-ins, which fromJson builds from a versioned server payload. fromJson reads every
 * field through the strict readers (non-negative whole numbers, real booleans, yyyy-MM-dd dates)
 * and then cross-checks the sections against each other and against the fixed level threshold
 * table. Any mismatch throws IllegalArgumentException, and JSON errors are wrapped the same way.
 * Invite counts are validated but not kept in the result.
 */
package com.example.relay_apk.ui;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GrowthState {
    public final int totalXp;

    public final int exerciseXp;

    public final int level;

    public final String title;

    public final int floorXp;

    public final Integer nextXp;

    public final int progressPercent;

    public final int xpToNext;

    public final String today;

    public final boolean checkedInToday;

    public final int streak;

    public final int checkInTotal;

    public final List<NamedFlag> history;

    public GrowthState(
            int totalXp,
            int exerciseXp,
            int level,
            String title,
            int floorXp,
            Integer nextXp,
            int progressPercent,
            int xpToNext,
            String today,
            boolean checkedInToday,
            int streak,
            int checkInTotal,
            ArrayList<NamedFlag> history) {
        this.totalXp = totalXp;
        this.exerciseXp = exerciseXp;
        this.level = level;
        this.title = title;
        this.floorXp = floorXp;
        this.nextXp = nextXp;
        this.progressPercent = progressPercent;
        this.xpToNext = xpToNext;
        this.today = today;
        this.checkedInToday = checkedInToday;
        this.streak = streak;
        this.checkInTotal = checkInTotal;
        // The read-only wrapper is a view, so later changes to the caller's list would still show
        // through; callers hand over a list they no longer modify.
        this.history = Collections.unmodifiableList(history);
    }

    /**
     * Minimum total XP for levels 1 to 10 by index: level n starts at levelThresholds[n-1] and,
     * below level 10, ends at levelThresholds[n].
     */
    public static final int[] levelThresholds = { 0, 150, 400, 800, 1400, 2200, 3200, 4500, 6000, 8000 };

    /**
     * Level 3 must have floorXp 400 and nextXp 800; level 10 must have floorXp 8000 and a null
     * nextXp because there is no higher level. An out-of-range level returns false before the
     * array is indexed.
     */
    public static boolean isLevelConsistent(int level, int floorXp, Integer nextXp) {
        if (level < 1 || level > 10 || floorXp != levelThresholds[level - 1]) {
            return false;
        }
        Integer expectedNext = level == 10 ? null : Integer.valueOf(levelThresholds[level]);
        return Objects.equals(nextXp, expectedNext);
    }

    /**
     * Accepts any JSON number, integral or floating, if it is a finite whole value in
     * 0..Integer.MAX_VALUE: 3.0 gives 3, while 3.5, -1 or a numeric string fail. A missing key
     * throws JSONException from get.
     */
    public static int readNonNegativeInt(String name, JSONObject object) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < 0 || number > Integer.MAX_VALUE || number != Math.floor(number)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return (int) number;
    }

    /**
     * Only a real JSON boolean passes; the string "true" or the number 1 is rejected.
     */
    public static boolean readBoolean(String name, JSONObject object) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof Boolean)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return (Boolean) value;
    }

    /**
     * The regex fixes the exact shape (four-digit year, two-digit month and day) and
     * LocalDate.parse then rejects impossible dates such as a 30th of February; the text itself is
     * returned unchanged.
     */
    public static String readDate(String name, JSONObject object) throws JSONException {
        String text = object.getString(name);
        if (!text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new IllegalArgumentException("invalid " + name);
        }
        try {
            LocalDate.parse(text);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("invalid " + name, e);
        }
        return text;
    }

    // Parses the server growth contract and rejects any internally inconsistent values
    public static GrowthState fromJson(JSONObject root) {
        try {
            if (readNonNegativeInt("version", root) != 1 || !"server".equals(root.getString("source"))) {
                throw new IllegalArgumentException("unsupported growth contract");
            }
            JSONObject xp = root.getJSONObject("xp");
            JSONObject level = root.getJSONObject("level");
            JSONObject checkin = root.getJSONObject("checkin");
            JSONObject invite = root.getJSONObject("invites");
            int totalXp = readNonNegativeInt("total", xp);
            int exerciseXp = readNonNegativeInt("exercise", xp);
            // The first operand is widened to long so the whole sum is computed in long and three
            // large values cannot overflow into a false match; exercise, check-in and invite XP
            // must add up exactly to the total.
            if ((long) exerciseXp + readNonNegativeInt("checkin", xp)
                    + readNonNegativeInt("invite", xp) != totalXp) {
                throw new IllegalArgumentException("inconsistent growth xp");
            }
            int levelNumber = readNonNegativeInt("number", level);
            if (levelNumber < 1 || levelNumber > 10) {
                throw new IllegalArgumentException("invalid growth level");
            }
            // The title is trimmed first, so it must have 1 to 24 characters of non-blank content.
            String title = level.getString("title").trim();
            if (title.isEmpty() || title.length() > 24) {
                throw new IllegalArgumentException("invalid growth title");
            }
            int floor = readNonNegativeInt("floor", level);
            // A JSON null next marks the top level; any other value must still be a valid
            // non-negative integer, and a missing key throws JSONException.
            Integer next = level.get("next") == JSONObject.NULL ? null : readNonNegativeInt("next", level);
            int progress = readNonNegativeInt("progress", level);
            int toNext = readNonNegativeInt("to_next", level);
            // Below the top level, total must lie in [floor, next), toNext must equal next minus
            // total, and progress is the rounded percentage through the level: floor 400, next
            // 800, total 500 gives (100 * 100.0 / 400) + 0.5 = 25.5, floored to 25, with toNext
            // 300. At the top level progress must be 100 and toNext 0.
            if (floor > totalXp || progress > 100
                    || !isLevelConsistent(levelNumber, floor, next)
                    || (next == null && (progress != 100 || toNext != 0))
                    || (next != null
                    && (next <= floor || totalXp >= next || toNext != next - totalXp
                    || progress != (int) Math.floor((totalXp - floor) * 100.0 / (next - floor) + 0.5)))) {
                throw new IllegalArgumentException("inconsistent growth level");
            }
            String today = readDate("today", checkin);
            boolean checkedToday = readBoolean("checked_today", checkin);
            int streak = readNonNegativeInt("streak", checkin);
            int checkins = readNonNegativeInt("total", checkin);
            // The streak cannot exceed lifetime check-ins, and checking in today implies both are
            // at least one.
            if (streak > checkins || (checkedToday && (streak == 0 || checkins == 0))) {
                throw new IllegalArgumentException("inconsistent check-in streak");
            }
            JSONArray history = checkin.getJSONArray("history");
            if (history.length() != 7) {
                throw new IllegalArgumentException("invalid check-in history");
            }
            ArrayList<NamedFlag> days = new ArrayList<>(7);
            String previous = null;
            // Entry i must be exactly today minus (6 - i) days, so index 0 is six days ago, index
            // 6 is today, and the list runs oldest to newest with no gaps.
            for (int i = 0; i < 7; i++) {
                JSONObject entry = history.getJSONObject(i);
                String day = readDate("day", entry);
                String expectedDay = LocalDate.parse(today).minusDays(6 - i).toString();
                if (!expectedDay.equals(day)) {
                    throw new IllegalArgumentException("non-consecutive check-in history");
                }
                if (previous != null && previous.compareTo(day) >= 0) {
                    throw new IllegalArgumentException("unordered check-in history");
                }
                days.add(new NamedFlag(day, readBoolean("checked", entry)));
                previous = day;
            }
            // The last entry must be today and agree with checked_today.
            NamedFlag todayEntry = days.get(6);
            if (!today.equals(todayEntry.label) || checkedToday != todayEntry.enabled) {
                throw new IllegalArgumentException("inconsistent today check-in");
            }
            // Invite counts are only checked, credited never exceeding count; they are not passed
            // to the constructor.
            int inviteCount = readNonNegativeInt("count", invite);
            int credited = readNonNegativeInt("credited", invite);
            if (credited > inviteCount) {
                throw new IllegalArgumentException("inconsistent invite progress");
            }
            return new GrowthState(
                    totalXp,
                    exerciseXp,
                    levelNumber,
                    title,
                    floor,
                    next,
                    progress,
                    toNext,
                    today,
                    checkedToday,
                    streak,
                    checkins,
                    days);
        } catch (JSONException e) {
            // Missing keys and wrong JSON types surface as JSONException and are rethrown here, so
            // callers handle a single IllegalArgumentException type for every rejected payload.
            throw new IllegalArgumentException("invalid growth contract", e);
        }
    }
}
