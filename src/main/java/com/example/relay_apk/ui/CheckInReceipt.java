/*
 * Turns a server check-in award given as JSON into an immutable receipt holding the receipt id,
 * day, awarded XP, XP after, and two l0_2 values built from the before and after objects. parse
 * runs its checks in a fixed order: the version, source and basis tags, a nonzero id, the day
 * string, the XP delta, and then the l0_2 transition. It throws IllegalArgumentException at the
 * first check that fails, so any receipt it returns has passed all of them. The constructor checks
 * nothing, so parse is the path that validates.
 */
package com.example.relay_apk.ui;

import java.time.LocalDate;

import org.json.JSONException;
import org.json.JSONObject;

import json.JsonFields;

public final class CheckInReceipt {
    public final int awardedXp;
    public final String day;
    public final androidx.recyclerview.widget.l0_2 levelAfter;
    public final androidx.recyclerview.widget.l0_2 levelBefore;
    public final long receiptId;
    public final int xpAfter;

    public CheckInReceipt(long receiptId, String str, int i, int i2,
                          androidx.recyclerview.widget.l0_2 levelBefore, androidx.recyclerview.widget.l0_2 levelAfter) {
        this.receiptId = receiptId;
        this.day = str;
        this.awardedXp = i;
        this.xpAfter = i2;
        this.levelBefore = levelBefore;
        this.levelAfter = levelAfter;
    }

    public static CheckInReceipt parse(JSONObject object) throws JSONException {
        // Only version 1 with source "server" and basis "checkin_award" is accepted.
        // JSONObject.get throws JSONException rather than IllegalArgumentException when source or
        // basis is absent.
        if (JsonFields.readInt("version", object) != 1 || !"server".equals(object.get("source")) || !"checkin_award".equals(object.get("basis"))) {
            throw new IllegalArgumentException("unsupported receipt");
        }
        long id = JsonFields.readLong("id", object);
        // An id of 0 is rejected as a missing identity, so 0 can never be a real receipt id.
        if (id == 0) {
            throw new IllegalArgumentException("missing receipt identity");
        }
        Object dayValue = object.get("day");
        // A value that is not a String, such as a number, fails here too; the regex checks only
        // the digit layout, not whether the date exists.
        if (!(dayValue instanceof String) || !((String) dayValue).matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new IllegalArgumentException("invalid receipt day");
        }
        String day = (String) dayValue;
        // Rejects well-formed but impossible dates.
        try {
            LocalDate.parse(day);
        } catch (java.time.DateTimeException e) {
            throw new IllegalArgumentException("invalid receipt day", e);
        }
        int awardedXp = JsonFields.readInt("awarded_xp", object);
        int xpBefore = JsonFields.readInt("xp_before", object);
        int xpAfter = JsonFields.readInt("xp_after", object);
        // The award must be exactly 20 or 50, and before plus award must equal after. The long
        // cast keeps the sum from overflowing int. For example, xp_before 100 with an award of 20
        // needs xp_after 120.
        if (!(awardedXp == 20 || awardedXp == 50) || (long) xpBefore + awardedXp != xpAfter) {
            throw new IllegalArgumentException("invalid receipt delta");
        }
        // getJSONObject throws JSONException if level_before or level_after is missing or is not
        // an object.
        androidx.recyclerview.widget.l0_2 before = androidx.recyclerview.widget.l0_2.i(xpBefore, object.getJSONObject("level_before"));
        androidx.recyclerview.widget.l0_2 after = androidx.recyclerview.widget.l0_2.i(xpAfter, object.getJSONObject("level_after"));
        boolean valid = true;
        // A smaller after.a fails. A larger after.a fails if before.f is null, if xpBefore is
        // already at least after.b, or if xpAfter is below after.b. An equal a passes. For
        // example, with before.a 2, after.a 3 and after.b 500, xp 480→530 passes and 480→490
        // fails.
        if (after.a < before.a) {
            valid = false;
        } else if (after.a > before.a && ((Integer) before.f == null || xpBefore >= after.b || xpAfter < after.b)) {
            valid = false;
        }
        if (valid) {
            return new CheckInReceipt(id, day, awardedXp, xpAfter, before, after);
        }
        throw new IllegalArgumentException("invalid receipt transition");
    }
}
