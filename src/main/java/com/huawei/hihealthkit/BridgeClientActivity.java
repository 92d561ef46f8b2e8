/*
 * Relays a request from the intent extra "request_target" to an activity in another package and
 * passes that activity's result code back. The extra must be JSON holding target_package_name,
 * target_activity_name and a request_data object; the object is forwarded as the
 * "request_json_data" string extra. Result code 2 marks missing or invalid input, and 4 marks a
 * JSON parse failure or a target that cannot be found. Each failure ends the activity at once with
 * that code, and on success it waits for request code 101 before finishing.
 */
package com.huawei.hihealthkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeClientActivity extends Activity {

    /**
     * Sets the code and finishes in one step, so each validation failure in onCreate must return
     * right after calling it.
     */
    private void finishWithCode(int resultCode, String logMsg) {
        setResult(resultCode);
        finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result of the launch made with request code 101 is relayed, and this activity
        // then ends with the same result code; any other request code leaves it open.
        switch (requestCode) {
            case 101:
                setResult(resultCode);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finishWithCode(2, "BridgeClientActivity intent null");
            return;
        }

        String jsonData = intent.getStringExtra("request_target");
        String targetActivityName = null;
        String targetPackageName = null;
        String requestDataJson = null;

        if (TextUtils.isEmpty(jsonData)) {
            finishWithCode(2, "targetJson is null");
            return;
        }

        try {
            JSONObject targetJsonObject = new JSONObject(jsonData);
            // All three keys must exist, or the input is rejected with code 2 before any value is
            // read.
            if (targetJsonObject.has("target_package_name")
                    && targetJsonObject.has("target_activity_name")
                    && targetJsonObject.has("request_data")) {
                targetActivityName = targetJsonObject.getString("target_activity_name");
                targetPackageName = targetJsonObject.getString("target_package_name");
                // request_data must be a JSON object; a string or number there throws
                // JSONException and yields code 4.
                requestDataJson = targetJsonObject.getJSONObject("request_data").toString();
            } else {
                finishWithCode(2, "targetJson is invalid");
                return;
            }
        } catch (JSONException e) {
            finishWithCode(4, "startBridgeServiceActivity JSONException");
            return;
        }

        if (TextUtils.isEmpty(targetActivityName)
                || TextUtils.isEmpty(targetPackageName)
                || TextUtils.isEmpty(requestDataJson)) {
            finishWithCode(2, "targetActivityName or targetPackageName or requestDataJson isEmpty");
            return;
        }

        // A target inside this app's own package is rejected with code 2, so the bridge only
        // forwards to other packages.
        if (targetPackageName.equals(getPackageName())) {
            finishWithCode(2, "targetPackageName is invalid");
            return;
        }

        // Both setPackage and setClassName name the same package, so the launch resolves to
        // exactly that component.
        Intent launchIntent = new Intent();
        launchIntent.setPackage(targetPackageName);
        launchIntent.setClassName(targetPackageName, targetActivityName);
        launchIntent.putExtra("request_json_data", requestDataJson);

        try {
            startActivityForResult(launchIntent, 101);
        } catch (ActivityNotFoundException e) {
            finishWithCode(4, "startBridgeServiceActivity ActivityNotFoundException");
        }
    }
}
