/*
 * Turns a speech-recognition result into a workout choice for the workout picker. onResults takes
 * the top transcript, normalises it and matches Chinese and English keywords in a fixed priority:
 * trail, mountaineering, hiking, city walk, cycling, then running types. It posts the resulting
 * ActivityChoice, or null when nothing matches, to the UI thread together with the transcript.
 * Errors are posted the same way and the activity then stops listening. All other recognition
 * callbacks are ignored.
 */
package com.example.relay_apk.ui;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import app.ble.ActionCallback;
import app.sport.ActivityChoice;
import app.ble2.CallbackTask;

import java.util.ArrayList;
import java.util.Locale;

public final class VoiceQueryListener implements RecognitionListener {
    public final WorkoutPickerActivity activity;
    public final long requestId;
    public final String tag;

    public VoiceQueryListener(WorkoutPickerActivity activity, long requestId, String tag) {
        this.activity = activity;
        this.requestId = requestId;
        this.tag = tag;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int errorCode) {
        // The error callback is queued on the UI thread before stopListening is called.
        activity.runOnUiThread(new CallbackTask(this, requestId, tag, errorCode, 4));
        activity.stopListening();
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first hypothesis is used. A missing or empty result list yields an empty
        // transcript and therefore a null choice.
        String spoken = values == null || values.isEmpty() ? "" : values.get(0);
        WorkoutPickerActivity activity = this.activity;
        // Lower-case and strip ASCII and full-width spaces before keyword matching.
        String normalized = "";
        if (spoken != null) {
            // For example, "Indoor Run" becomes "indoorrun", so keywords match regardless of
            // spacing or case.
            normalized = spoken.toLowerCase(Locale.ROOT).replace(" ", "").replace("\u3000", "");
        }
        ActivityChoice intent = null;
        if (!normalized.isEmpty()) {
            // indoorHint is checked only by the outdoor-only activities. Mentioning indoors with
            // one of them yields no choice at all rather than an indoor version.
            boolean indoorHint = WorkoutPickerActivity.containsAny(normalized, "室内", "indoor", "跑步机", "treadmill");
            // The branches are tested in order and the first keyword family that matches wins, so
            // "trail run" picks the trail activity rather than a run.
            if (WorkoutPickerActivity.containsAny(normalized, "越野", "trail")) {
                if (!indoorHint) {
                    intent = new ActivityChoice("free_trail", false);
                }
            } else if (WorkoutPickerActivity.containsAny(normalized, "登山", "爬山", "mountaineering")) {
                if (!indoorHint) {
                    intent = new ActivityChoice("free_hike", false);
                }
            } else if (WorkoutPickerActivity.containsAny(normalized, "徒步", "hiking")) {
                if (!indoorHint) {
                    intent = new ActivityChoice("free_hike", false);
                }
            } else if (WorkoutPickerActivity.containsAny(normalized, "citywalk", "城市漫步", "城市漫游")) {
                if (!indoorHint) {
                    intent = new ActivityChoice("free_citywalk", false);
                }
            } else if (WorkoutPickerActivity.containsAny(normalized, "骑", "cycling", "bicycle", "ride")) {
                // Indoor, interval and power rides are not started by voice.
                if (!WorkoutPickerActivity.containsAny(normalized, "室内", "indoor", "间歇", "interval",
                        "功率", "power")) {
                    // Recovery is checked before easy, so "easy recovery ride" gives
                    // recovery_ride. With neither word present, the choice is free_ride.
                    String rideType = WorkoutPickerActivity.containsAny(normalized, "恢复", "recovery") ? "recovery_ride"
                            : WorkoutPickerActivity.containsAny(normalized, "耐力", "轻松", "easy", "endurance")
                            ? "easy_ride" : "free_ride";
                    intent = new ActivityChoice(rideType, false);
                }
            } else {
                Boolean indoor;
                // indoor stays null when no location word is heard. Outdoor words are checked
                // second, so they override indoor ones; "indoor outdoor run" ends up outdoors.
                if (WorkoutPickerActivity.containsAny(normalized, "室内", "跑步机", "家里",
                        "健身房", "treadmill", "indoor", "原地")) {
                    indoor = Boolean.TRUE;
                } else {
                    indoor = null;
                }
                if (WorkoutPickerActivity.containsAny(normalized, "室外", "户外", "路跑", "公园",
                        "马路", "gps", "outdoor")) {
                    indoor = Boolean.FALSE;
                }
                String runType;
                // Run types are checked in this order, so "easy interval" gives interval.
                if (WorkoutPickerActivity.containsAny(normalized, "间歇", "高强度", "hiit", "interval")) {
                    runType = "interval";
                } else if (WorkoutPickerActivity.containsAny(normalized, "法特莱克", "fartlek", "变速", "速度游戏")) {
                    runType = "fartlek";
                } else if (WorkoutPickerActivity.containsAny(normalized, "lsd", "长距离", "长跑", "longslow", "耐力跑")) {
                    runType = "lsd";
                } else if (WorkoutPickerActivity.containsAny(normalized, "超慢", "niko", "nico", "微笑跑",
                        "原地跑", "原地超慢")) {
                    runType = "slow_jog";
                } else if (WorkoutPickerActivity.containsAny(normalized, "轻松", "easy", "恢复跑", "慢速恢复")) {
                    runType = "easy";
                } else if (WorkoutPickerActivity.containsAny(normalized, "自由", "随便", "free", "普通跑")) {
                    runType = "free";
                } else {
                    runType = null;
                }
                // Any other mention of running falls back to a free run.
                if (runType == null && WorkoutPickerActivity.containsAny(normalized, "跑", "run")) {
                    runType = "free";
                }
                if (runType != null) {
                    // For example, "treadmill lsd" gives an indoor lsd run, while "lsd" alone
                    // falls back to the picker's current indoorMode.
                    intent = new ActivityChoice(runType, indoor != null ? indoor : activity.indoorMode);
                }
            }
        }
        // The transcript is posted together with the choice even when the choice is null.
        activity.runOnUiThread(new ActionCallback(
                this, requestId, tag, spoken, intent, 17));
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
