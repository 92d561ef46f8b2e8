/*
 * Parses one region from JSON: a name, a six-digit code, and a non-empty array of cities, each
 * built by City, into a read-only list.
 */
package app.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Region {
    public final String name;
    public final String code;
    public final List<City> cities;

    public Region(JSONObject region) throws JSONException {
        name = region.getString("name");
        String value = region.getString("code");
        // Uses the same six-digit rule and exception message as City, so a bad region code and a
        // bad city code cannot be told apart by the message.
        if (!value.matches("[0-9]{6}")) throw new IllegalArgumentException("region_code");
        code = value;
        ArrayList<City> values = new ArrayList<>();
        JSONArray data = region.getJSONArray("cities");
        for (int i = 0; i < data.length(); ++i) {
            values.add(new City(data.getJSONObject(i)));
        }
        // A region with zero cities is rejected.
        if (values.isEmpty()) throw new IllegalArgumentException("empty_region");
        cities = Collections.unmodifiableList(values);
    }
}
