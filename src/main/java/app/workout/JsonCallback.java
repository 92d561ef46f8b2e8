/*
 * Parses a JSON string into a JSONObject and passes it, together with its kind, to a
 * RunRecordingService through ingestJson. The variant chosen at construction picks a branch, but
 * all three branches do the same work. Null input is dropped, and any exception from parsing or
 * from ingestJson is caught and discarded, so a bad payload never reaches the caller.
 */
package app.workout;

import com.example.relay_apk.run.RunRecordingService;

import org.json.JSONObject;

public final class JsonCallback {
    public final int variant;
    public final RunRecordingService service;

    public JsonCallback(RunRecordingService runRecordingService, int variant) {
        this.variant = variant;
        this.service = runRecordingService;
    }

    /**
     * The kind string is passed through unchanged. A payload that is not a JSON object, such as
     * "[1]", makes the JSONObject constructor throw, and the payload is skipped without notice.
     */
    public final void forwardJson(String json, String kind) {
        switch (this.variant) {
            case 0: {
                RunRecordingService runRecordingService = this.service;
                RunRecordingService companion = RunRecordingService.instance;
                if (json != null) {
                    try {
                        String text = json.toString();
                        if (text != null) {
                            runRecordingService.ingestJson(kind, new JSONObject(text));
                        }
                    } catch (Exception e) {
                        // Malformed payloads are ignored.
                    }
                }
                return;
            }
            case 1: {
                RunRecordingService runRecordingService = this.service;
                RunRecordingService companion = RunRecordingService.instance;
                // Here the null check sits inside the try, unlike the other branches. This changes
                // nothing observable, since the check cannot throw.
                try {
                    if (json != null) {
                        String text = json.toString();
                        if (text != null) {
                            runRecordingService.ingestJson(kind, new JSONObject(text));
                        }
                    }
                } catch (Exception e) {
                    // Malformed payloads are ignored.
                }
                return;
            }
            default: {
                RunRecordingService runRecordingService = this.service;
                RunRecordingService companion = RunRecordingService.instance;
                if (json != null) {
                    try {
                        String text = json.toString();
                        if (text != null) {
                            runRecordingService.ingestJson(kind, new JSONObject(text));
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
                return;
            }
        }
    }
}
