/*
 * Handles the buttons of JourneyFilmActivity, one kind per button. Kind 0 closes the screen, kind
 * 1 toggles preview playback, kind 2 starts rendering a new film in the background, and any other
 * kind shares the rendered video file. Rendering and sharing work through shared fields on the
 * activity. The rendering flag blocks a second render, sessionToken numbers each render request,
 * and videoFile with cacheKey identify the output to share. The render runs on the activity's
 * executor through a CallbackTask that receives the token, the record and the duration.
 */
package app.journey;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.example.relay_apk.journey.JourneyFilmActivity;

import app.ble2.CallbackTask;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.map.RecordSupport;
import app.video.VideoRecord;

import java.io.IOException;

public final class FilmClickListener implements View.OnClickListener {
    // Selects which button this instance handles.
    public final int kind;

    public final JourneyFilmActivity activity;

    public FilmClickListener(JourneyFilmActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.finish();
                break;
            case 1:
                // The preview's own playing flag decides the action, so each click switches to the
                // opposite state.
                if (activity.previewView.playing) {
                    activity.previewView.stopPlayback();
                } else {
                    activity.previewView.startPlayback();
                }
                break;
            case 2:
                {
                    JourneyFilmActivity activity = this.activity;
                    // A render starts only when none is running, a record exists, the screen has
                    // started and isActive holds. Otherwise the click does nothing.
                    if (!activity.rendering
                            && activity.record != null
                            && activity.started
                            && activity.isActive()) {
                        activity.regeneratePending = false;
                        // The flags are set before the task is queued, so a second click during
                        // the render fails the rendering check.
                        activity.rendering = true;
                        activity.previewView.stopPlayback();
                        // Save and share are disabled when a render starts, so they cannot be used
                        // while it runs.
                        activity.saveButton.setEnabled(false);
                        activity.shareButton.setEnabled(false);
                        // Pre-increment gives each render a new token. For example, from 4 the
                        // task receives 5, so a result carrying an older token can be told apart
                        // from the latest request.
                        long token = ++activity.sessionToken;
                        int duration = activity.durationSeconds;
                        VideoRecord record = activity.record;
                        // The token, record and duration are read into locals before queuing, so
                        // the task gets the values current at the click.
                        activity.executor.execute(
                                new CallbackTask(
                                        activity, token, record, duration, 2));
                    }
                    break;
                }
            default:
                {
                    JourneyFilmActivity activity = this.activity;
                    // Sharing needs an active screen and an existing regular file. Otherwise the
                    // status shows a fixed localized message instead.
                    if (activity.isActive()
                            && activity.videoFile != null
                            && activity.videoFile.isFile()) {
                        try {
                            // The expiry is refreshed first. If that throws IOException, the
                            // chooser is not opened and the failure message is shown.
                            new JourneyCache(activity)
                                    .refreshExpiry(activity.videoFile, activity.cacheKey);
                            activity.startActivity(
                                    Intent.createChooser(
                                            RecordSupport.buildShareIntent(
                                                    activity, activity.videoFile),
                                            "\u7167\u7247\u5f71\u7247 \u00b7 \u4e0d\u542b\u4f4d"
                                                    + "\u7f6e \u00b7 \u4e34\u65f6\u6587\u4ef6"
                                                    + "\u4fdd\u755930\u5206\u949f"));
                        } catch (IOException | ActivityNotFoundException e) {
                            // A failed refresh and a chooser intent that no app can take both end
                            // here, with the same localized message.
                            activity.statusView.setText(
                                    LanguageStrings.localize(
                                            LanguageText.app,
                                            "\u5f71\u7247\u65e0\u6cd5\u5206\u4eab\uff0c\u8bf7\u91cd"
                                                    + "\u65b0\u751f\u6210\u6216\u9009\u62e9\u5176\u4ed6"
                                                    + "\u5e94\u7528"));
                        }
                    } else {
                        activity.statusView.setText(
                                LanguageStrings.localize(
                                        LanguageText.app,
                                        "\u5f71\u7247\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u751f"
                                                + "\u6210"));
                    }
                    break;
                }
        }
    }
}
