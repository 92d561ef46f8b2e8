/*
 * Receives a numeric status code and an optional JSON result.
 */
package app.plan;

import org.json.JSONObject;

public interface ResultCallback2 {
    void onResult(int status, JSONObject result);
}
