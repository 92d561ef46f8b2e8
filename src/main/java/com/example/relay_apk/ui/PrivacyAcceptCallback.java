package com.example.relay_apk.ui;

import org.json.JSONObject;

import app.session.JsonCallback2;

/**
 * Answer of the privacy acceptance sync that the shell sends at start. The sync is best effort:
 * the accepted versions stay stored on the device, so neither answer changes anything here.
 */
public final class PrivacyAcceptCallback implements JsonCallback2 {
    @Override
    public void onSuccess(JSONObject data) {
    }

    @Override
    public void onError(String reason) {
    }
}
