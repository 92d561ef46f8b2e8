/*
 * Queues a POST with an empty JSON body on the CompanionCoachActivity. Mode 0 appends /read to the
 * base path, and any other mode appends /acknowledge.
 */
package com.example.relay_apk.ui;

import org.json.JSONObject;

public final class CoachRequestTask implements Runnable {
    public final int mode;
    public final CompanionCoachActivity activity;
    public final String basePath;

    public CoachRequestTask(CompanionCoachActivity activity, String basePath, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.basePath = basePath;
    }

    @Override public final void run() {
        String path = this.basePath;
        CompanionCoachActivity a = this.activity;
        switch (mode) {
            case 0: {
                a.queue("POST", path + "/read", new JSONObject());
                break;
            }
            // Every nonzero mode lands here.
            default: {
                a.queue("POST", path + "/acknowledge", new JSONObject());
            }
        }
    }
}
