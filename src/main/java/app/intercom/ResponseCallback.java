package app.intercom;

import com.example.relay_apk.ui.BikesActivity;

import org.json.JSONArray;
import org.json.JSONException;

import app.ble.DispatchTask;
import app.session.TokenCallback;

/**
 * The bike list answer of one load of the bikes screen: the array is parsed here and shown on the
 * UI thread (DispatchTask 17), a failure as a notice (16); both carry the load's sequence.
 */
public final class ResponseCallback implements TokenCallback {
    public final BikesActivity owner;
    public final long token;

    public ResponseCallback(BikesActivity owner, long token) {
        this.owner = owner;
        this.token = token;
    }

    @Override
    public void onToken(String body) {
        JSONArray bikes;
        try {
            bikes = new JSONArray(body);
        } catch (JSONException e) {
            onError("bad json");
            return;
        }
        owner.runOnUiThread(new DispatchTask(this, token, bikes, 17));
    }

    @Override
    public void onError(String message) {
        owner.runOnUiThread(new DispatchTask(this, token, message, 16));
    }
}
