/*
 * Single-method callback through which a JSONObject result is handed to its implementer.
 */
package com.example.relay_apk.ui;

import org.json.JSONObject;

public interface JsonResultCallback {
    void onResult(JSONObject value);
}
