package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.time.LocalDate;

import json.JsonFields;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The growth answer of the coach service and its check-in receipt: what the growth screen accepts and refuses. */
@RunWith(RobolectricTestRunner.class)
public class GrowthRulesTest {
    private static final int[] LEVELS = {0, 150, 400, 800, 1400, 2200, 3200, 4500, 6000, 8000};

    /** The level object the service sends for total XP. */
    private static JSONObject level(int total) throws Exception {
        int n = 1;
        while (n < 10 && total >= LEVELS[n]) n++;
        int floor = LEVELS[n - 1];
        JSONObject level = new JSONObject().put("number", n).put("title", "等级" + n).put("floor", floor);
        if (n == 10) return level.put("next", JSONObject.NULL).put("progress", 100).put("to_next", 0);
        int next = LEVELS[n];
        return level.put("next", next).put("to_next", next - total)
                .put("progress", (int) Math.floor((total - floor) * 100.0 / (next - floor) + 0.5));
    }

    private static JSONObject growth(int exercise, int checkin, boolean checkedToday, int streak) throws Exception {
        LocalDate today = LocalDate.of(2025, 3, 10);
        JSONArray history = new JSONArray();
        for (int i = 6; i >= 0; i--) {
            history.put(new JSONObject().put("day", today.minusDays(i).toString()).put("checked", i == 0 && checkedToday));
        }
        int total = exercise + checkin;
        return new JSONObject().put("version", 1).put("source", "server")
                .put("xp", new JSONObject().put("total", total).put("exercise", exercise).put("checkin", checkin).put("invite", 0))
                .put("level", level(total))
                .put("checkin", new JSONObject().put("today", today.toString()).put("checked_today", checkedToday)
                        .put("streak", streak).put("total", checkin / 20).put("history", history))
                .put("invites", new JSONObject().put("count", 0).put("credited", 0));
    }

    private static JSONObject receipt(int before, int awarded, int after) throws Exception {
        return new JSONObject().put("version", 1).put("source", "server").put("basis", "checkin_award").put("id", 7)
                .put("day", "2025-03-10").put("awarded_xp", awarded).put("xp_before", before).put("xp_after", after)
                .put("level_before", level(before)).put("level_after", level(after));
    }

    @Test
    public void checkInResultCarriesGrowthAndAReceiptThatCrossesALevel() throws Exception {
        JsonFields result = JsonFields.fromJson(new JSONObject()
                .put("growth", growth(140, 20, true, 1)).put("receipt", receipt(140, 20, 160)));
        assertEquals(160, result.growthState.totalXp);
        assertEquals(20, result.awardedXp);
        assertEquals(1, result.receipt.levelBefore.a);
        assertEquals(2, result.receipt.levelAfter.a);

        // A repeated check-in earns nothing: no receipt.
        JsonFields again = JsonFields.fromJson(new JSONObject().put("growth", growth(140, 20, true, 1)).put("receipt", JSONObject.NULL));
        assertNull(again.receipt);
        assertEquals(0, again.awardedXp);
    }

    @Test
    public void receiptsThatDoNotAddUpAreRefused() throws Exception {
        // Only 20 or 50 XP is ever awarded.
        assertThrows(IllegalArgumentException.class, () -> CheckInReceipt.parse(receipt(100, 30, 130)));
        // before + award must be after.
        assertThrows(IllegalArgumentException.class, () -> CheckInReceipt.parse(receipt(100, 20, 130)));
        // The level objects must be those of the XP they come with.
        JSONObject staleLevel = receipt(140, 20, 160).put("level_after", level(140));
        assertThrows(IllegalArgumentException.class, () -> CheckInReceipt.parse(staleLevel));
        // A receipt from another basis, or without identity, is not a check-in award.
        assertThrows(IllegalArgumentException.class, () -> CheckInReceipt.parse(receipt(100, 20, 120).put("basis", "run_award")));
        assertThrows(IllegalArgumentException.class, () -> CheckInReceipt.parse(receipt(100, 20, 120).put("id", 0)));
        // Impossible days are refused even when well formed.
        assertThrows(IllegalArgumentException.class, () -> CheckInReceipt.parse(receipt(100, 20, 120).put("day", "2025-02-30")));
    }

    @Test
    public void inconsistentGrowthIsRefused() throws Exception {
        // The XP parts must add up to the total.
        JSONObject parts = growth(140, 20, true, 1);
        parts.getJSONObject("xp").put("exercise", 100);
        assertThrows(IllegalArgumentException.class, () -> GrowthState.fromJson(parts));
        // Progress must be the rounded share of the level range.
        JSONObject progress = growth(140, 20, true, 1);
        progress.getJSONObject("level").put("progress", 5);
        assertThrows(IllegalArgumentException.class, () -> GrowthState.fromJson(progress));
        // Checked in today with a zero streak cannot be.
        assertThrows(IllegalArgumentException.class, () -> GrowthState.fromJson(growth(140, 20, true, 0)));
        // The history holds exactly the seven days ending today.
        JSONObject shortHistory = growth(140, 20, true, 1);
        shortHistory.getJSONObject("checkin").getJSONArray("history").remove(0);
        assertThrows(IllegalArgumentException.class, () -> GrowthState.fromJson(shortHistory));
        // A wrapped answer with bad growth is refused as a whole.
        assertThrows(IllegalArgumentException.class, () -> JsonFields.fromJson(new JSONObject().put("growth", parts)));
    }
}
