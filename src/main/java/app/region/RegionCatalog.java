package app.region;

import app.route.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provinces and cities of the route_regions.json asset: {"provinces": [{name, code, cities:
 * [{name, query, scope, code}]}]}. One bad region fails the whole catalog.
 */
public final class RegionCatalog {
    public final List<Region> provinces;
    /** The same list under the name the region matchers read it by. */
    public final List<Region> regions;

    public RegionCatalog(String json) throws JSONException {
        JSONArray data = new JSONObject(json).getJSONArray("provinces");
        ArrayList<Region> values = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) values.add(new Region(data.getJSONObject(i)));
        if (values.isEmpty()) throw new IllegalArgumentException("empty_catalog");
        provinces = regions = Collections.unmodifiableList(values);
    }
}
