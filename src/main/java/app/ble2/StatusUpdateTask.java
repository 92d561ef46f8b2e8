/*
 * Runs one of two posted actions chosen by kind: 0 reports a failed trainer scan, and any other
 * value shows encoding progress on a film export screen. Both check stamp against the owner's
 * current scan generation or session token, so tasks from an earlier scan or export do nothing.
 */
package app.ble2;

import app.ble.ScanCallbackAdapter;
import app.achievements.WeeklyDraftHolder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

import com.example.relay_apk.journey.JourneyFilmActivity;

/**
 * Posted task whose {@code kind} selects a scan failure report or an encoding progress update.
 */
public final class StatusUpdateTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final long stamp;
    /**
     * percent holds the scan failure code for kind 0 and the encoding percentage otherwise.
     */
    public final int percent;

    public StatusUpdateTask(Object owner, long stamp, int percent, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.stamp = stamp;
        this.percent = percent;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                {
                    ScanCallbackAdapter adapter = (ScanCallbackAdapter) owner;
                    TrainerGattClient client = (TrainerGattClient) adapter.target;
                    int percent = this.percent;
                    long stamp = this.stamp;
                    // The client's scan callback must also still be this adapter; a failure with
                    // code 2 leaves the client in ERROR with lastError scan_failed_2.
                    if (stamp == client.scanGeneration && client.scanCallback == adapter) {
                        // Scanning is stopped before the error state is published.
                        client.stopScan3();
                        client.state = "ERROR";
                        client.lastError = "scan_failed_" + percent;
                        client.publishState();
                    }
                }
                break;
            default:
                {
                    WeeklyDraftHolder holder = (WeeklyDraftHolder) owner;
                    long stamp = this.stamp;
                    int percent2 = this.percent;
                    // only the still-current export may update the label
                    if (((JourneyFilmActivity) holder.weekStart).rendering && ((JourneyFilmActivity) holder.weekStart).resumed
                            && ((JourneyFilmActivity) holder.weekStart).isActive() && stamp == ((JourneyFilmActivity) holder.weekStart).sessionToken) {
                        ((JourneyFilmActivity) holder.weekStart).progressLabel
                                .setText(LanguageStrings.localize(LanguageText.app, "实际MP4编码 ") + percent2 + "%");
                    }
                }
                break;
        }
    }
}
