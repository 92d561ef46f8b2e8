/*
 * Builds one city from a JSON object by reading its name, query, scope and code; getString throws
 * JSONException when a key is missing.
 */
package app.route;

import org.json.JSONException;
import org.json.JSONObject;

public final class City {
    public final String name;
    public final String query;
    public final String scope;
    public final String code;

    public City(JSONObject city) throws JSONException {
        name = city.getString("name");
        query = city.getString("query");
        scope = city.getString("scope");
        String value = city.getString("code");
        // matches tests the whole string, so "12345" and "1234567" are both rejected.
        if (!value.matches("[0-9]{6}")) throw new IllegalArgumentException("region_code");
        code = value;
    }
}
