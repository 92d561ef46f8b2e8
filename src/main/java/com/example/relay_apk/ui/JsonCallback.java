package com.example.relay_apk.ui;

import org.json.JSONObject;

/** Receives a parsed JSON result, e.g. the coach data or profile a request brought back. */
public interface JsonCallback {
    void onResult(JSONObject result);
}
