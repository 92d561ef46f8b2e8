/*
 * Checks RunDataUtils.parseLeaderboard against a RankFetcher that describes the board asked for: a
 * running board for one week in one city. cityWeek builds a fresh matching answer on each call, so
 * each case can alter one field without affecting the others. A matching answer yields its rows,
 * while any mismatch with the request or any bad row makes the parse throw JSONException.
 */
package app.ui4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.ble.RegionLabel;
import app.ranking.RankFetcher;
import leaderboard.Leaderboard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A public leaderboard answer is shown only when it is the board that was asked for. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardRulesTest {
    /**
     * Province and city codes with their names; the answer's region codes are compared with these.
     */
    private static final RegionLabel SHANGHAI = new RegionLabel("310000", "上海", "310100", "上海市");

    /**
     * The parser compares sport, period, metric, time basis, timezone, scope and region with the
     * fetcher. Each row carries rank, nickname, value, unit and is_me.
     */
    private static JSONObject cityWeek() throws Exception {
        return new JSONObject().put("sport", "running").put("period", "week").put("metric", "km")
                .put("time_basis", "rolling_7_days").put("timezone", "Asia/Shanghai")
                .put("region_scope", "city")
                .put("region", new JSONObject().put("province_code", "310000").put("city_code", "310100"))
                .put("rows", new JSONArray()
                        .put(new JSONObject().put("rank", 1).put("nickname", "阿飞").put("value", 42.5).put("unit", "km").put("is_me", false))
                        .put(new JSONObject().put("rank", 2).put("nickname", "我").put("value", 12.0).put("unit", "km").put("is_me", true)))
                .put("eligible", true);
    }

    @Test
    public void theAskedBoardIsRead() throws Exception {
        // The second row is the one flagged is_me, so it must come back marked as self, with its
        // value as the score.
        Leaderboard board = RunDataUtils.parseLeaderboard(cityWeek(), new RankFetcher("running", 0, "city", SHANGHAI));
        assertEquals(2, board.entries.size());
        LeaderboardRow me = (LeaderboardRow) board.entries.get(1);
        assertEquals(12.0, me.score, 0.0);
        assertTrue(me.isSelf);
        assertTrue(board.hasFollowees);
    }

    @Test
    public void anotherBoardOrABadRowIsRefused() throws Exception {
        RankFetcher cityWeek = new RankFetcher("running", 0, "city", SHANGHAI);
        // A week board must be counted over the rolling 7 days in Shanghai time.
        assertThrows(JSONException.class, () -> RunDataUtils.parseLeaderboard(cityWeek().put("time_basis", "rolling_30_days"), cityWeek));
        // Another city, another sport.
        JSONObject otherCity = cityWeek();
        // Only the city code changes and the province stays, so the city comparison alone must
        // refuse this answer.
        otherCity.getJSONObject("region").put("city_code", "320100");
        assertThrows(JSONException.class, () -> RunDataUtils.parseLeaderboard(otherCity, cityWeek));
        assertThrows(JSONException.class, () -> RunDataUtils.parseLeaderboard(cityWeek().put("sport", "cycling"), cityWeek));
        // A national board must say explicitly that it has no region.
        RankFetcher national = new RankFetcher("running", 0, "national", null);
        // Scope national with the region key removed is still refused, so leaving the key out does
        // not count as saying there is no region.
        JSONObject noRegion = cityWeek().put("region_scope", "national");
        noRegion.remove("region");
        assertThrows(JSONException.class, () -> RunDataUtils.parseLeaderboard(noRegion, national));
        // Rows in another unit, with a negative distance or a blank name spoil the whole board.
        for (String[] bad : new String[][] {{"unit", "mi"}, {"value", "-1"}, {"nickname", "  "}}) {
            JSONObject board = cityWeek();
            JSONObject row = board.getJSONArray("rows").getJSONObject(0);
            // The value case stores the number -1.0 and not the string, so the refusal comes from
            // the sign and not from the type.
            if (bad[0].equals("value")) row.put("value", -1.0); else row.put(bad[0], bad[1]);
            // The field name is the assertion message, telling which bad row got through.
            assertThrows(bad[0], JSONException.class, () -> RunDataUtils.parseLeaderboard(board, cityWeek));
        }
    }
}
