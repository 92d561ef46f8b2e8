/*
 * JSON request callback that sends each outcome to a coach plan builder screen. Both results go
 * through runIfCurrent together with the UI generation captured when the callback was built.
 */
package com.example.relay_apk.ui;

import app.session.JsonCallback2;
import org.json.JSONObject;

public final class CoachPlanCallback2 implements JsonCallback2 {

    public final Object owner;
    public final long uiGeneration;
    public boolean asMain;
    public final String date;
    public final long sessionVersion;
    public final String cameraBinding;

    /**
     * Rejects a null or empty cameraBinding or planId with IllegalArgumentException before any
     * other field is assigned. planId is then stored as owner, and asMain is always true on this
     * path.
     */
    public CoachPlanCallback2(String date, long uiGeneration, long sessionVersion, String cameraBinding, String planId) {
        this.asMain = true;
        if (cameraBinding == null || cameraBinding.isEmpty() || planId == null || planId.isEmpty()) {
            throw new IllegalArgumentException("missing_camera_binding");
        }
        this.uiGeneration = uiGeneration;
        this.date = date;
        this.cameraBinding = cameraBinding;
        this.sessionVersion = sessionVersion;
        this.owner = planId;
    }

    public CoachPlanCallback2(CoachPlanBuilderActivity owner, long uiGeneration, String date, long sessionVersion, String cameraBinding, boolean asMain) {
        this.owner = owner;
        this.uiGeneration = uiGeneration;
        this.date = date;
        this.sessionVersion = sessionVersion;
        this.cameraBinding = cameraBinding;
        this.asMain = asMain;
    }

    @Override
    public void onSuccess(JSONObject body) {
        // The body, plus the captured date, session version, binding and asMain, is wrapped in a
        // DraftReloadTask. runIfCurrent receives that task with uiGeneration and owner, cast to
        // CoachPlanBuilderActivity.
        CoachPlanBuilderActivity.runIfCurrent((CoachPlanBuilderActivity) owner, uiGeneration, new DraftReloadTask(this, body, date, sessionVersion, cameraBinding, asMain));
    }

    @Override
    public void onError(String message) {
        // Errors pass through the same runIfCurrent gate, with the message and date wrapped in an
        // ActionRunnable built with code 9.
        CoachPlanBuilderActivity.runIfCurrent((CoachPlanBuilderActivity) owner, uiGeneration, new app.task.ActionRunnable(this, message, date, 9));
    }
}
