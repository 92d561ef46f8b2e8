/*
 * Performs one action on IndoorExhibitionActivity, chosen by the code given at construction. 0
 * closes the screen, 1 and 2 switch the scene theme and 3 toggles music. Any other code acts as
 * the start/pause control.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import app.workout.CoachHelpers;
import app.workout.Theme;
import com.example.relay_apk.run.RunRecordingService;
import java.util.UUID;

public final class IndoorExhibitionTask implements Runnable {
    public final int action;
    public final IndoorExhibitionActivity activity;

    public IndoorExhibitionTask(IndoorExhibitionActivity indoorExhibitionActivity, int actionType) {
        this.action = actionType;
        this.activity = indoorExhibitionActivity;
    }

    @Override
    public final void run() {
        IndoorExhibitionActivity target = this.activity;
        switch (this.action) {
            case 0: {
                target.finish();
                break;
            }
            case 1: {
                // Goes back to the machine's own scene: forest for cycling, river for rowing.
                target.applyTheme(target.prepareTheme(Theme.FOREST) ? Theme.FOREST : Theme.RIVER);
                break;
            }
            case 2: {
                target.applyTheme(Theme.GALAXY);
                break;
            }
            case 3: {
                IndoorExhibitionActivity.toggleMusic(target);
                break;
            }
            default: {
                // If the screen is not ready or not interactive, the start/pause control closes it
                // instead.
                if (target.ready && target.isInteractive()) {
                    // While the recording service runs, a tap only opens RunActivity, and only if
                    // a run id is found for this screen's session key; otherwise nothing happens.
                    if (CoachHelpers.isServiceRunning()) {
                        if (RunRecordingService.findRunId(target.runSessionKey) != null) {
                            target.startActivity(new Intent(target, RunActivity.class));
                        }
                        return;
                    }
                    // A running experience is paused with a localized message, and the tap ends
                    // there.
                    if (target.running) {
                        target.pause(IndoorExhibitionActivity.localized("体验已暂停，点击继续", "Experience paused. Tap to continue"));
                        target.refreshUi();
                        return;
                    }
                    // If the selected theme cannot be prepared, the UI is refreshed and the
                    // experience stays stopped.
                    if (!target.prepareTheme(target.selectedTheme())) {
                        target.refreshUi();
                        return;
                    }
                    // After a long idle period a fresh session is started
                    if (target.idleMillis() >= 90000L) {
                        // At 90000 ms of idle time or more, elapsed time and summary are zeroed
                        // and a random UUID session id is set before startNewSession runs. Below
                        // that threshold the previous session just resumes.
                        target.elapsedMs = 0L;
                        target.lastSummary = "";
                        target.sessionId = UUID.randomUUID().toString();
                        target.startNewSession();
                    }
                    target.started = true;
                    target.running = true;
                    target.motionTracker.setEnabled(true);
                    target.statusHint = "";
                    target.refreshUi();
                    return;
                }
                target.finish();
            }
        }
    }
}
