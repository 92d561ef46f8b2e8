/*
 * Holds one running-shoe record and converts it to and from a JSONObject, using snake_case keys
 * for the mileage fields and the added timestamp. fromJson never fails on missing keys: strings
 * fall back to an empty string, and id, the distances and the timestamp fall back to 0.
 */
package com.example.relay_apk.shoes;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoeStore$Shoe {
    public long id;
    public String name;
    public String brand;
    public String model;
    public double retireKm;
    public double currentKm;
    public long addedTs;

    public static ShoeStore$Shoe fromJson(JSONObject o) {
        ShoeStore$Shoe s = new ShoeStore$Shoe();
        s.id = o.optLong("id");
        s.name = o.optString("name", "");
        s.brand = o.optString("brand", "");
        s.model = o.optString("model", "");
        s.retireKm = o.optDouble("retire_km", 0);
        s.currentKm = o.optDouble("current_km", 0);
        s.addedTs = o.optLong("added_ts", 0);
        return s;
    }

    /**
     * Writes every field back under the same keys fromJson reads, so a record survives a round
     * trip; a null string field leaves its key out, because JSONObject.put removes the key for
     * null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("brand", brand);
        o.put("model", model);
        o.put("retire_km", retireKm);
        o.put("current_km", currentKm);
        o.put("added_ts", addedTs);
        return o;
    }
}
