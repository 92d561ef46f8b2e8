/*
 * Runs one of three posted actions chosen by kind: 0 sends a grade to the trainer, 1 sends a
 * resistance level, and any other value shows a distance-added toast and refreshes the calendar.
 * The same two fields carry different things per kind, so target must be a TrainerGattClient for 0
 * and 1 and a MonthlyStatsCallback otherwise, or the cast in run fails. Command problems are
 * reported through the client's setError, not thrown out of run.
 */
package app.ble2;

import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.relay.support.ExperienceRenderer;
import app.ui4.MonthlyStatsCallback;
import app.ui4.HistoryCalendarFragment;

/**
 * Posted task whose {@code kind} selects a trainer command or the distance-added notice.
 */
public final class DeviceCommandTask implements Runnable {
    public final int kind;
    public final Object target;
    public final double value;

    /**
     * Arguments come in target, value, kind order, unlike the field order.
     */
    public DeviceCommandTask(Object target, double value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                {
                    TrainerGattClient client = (TrainerGattClient) target;
                    double grade = value;
                    // Machine kind 2 is refused before any validation, so nothing is written for
                    // it.
                    if (client.machineKind == 2) {
                        client.setError("rower_bike_simulation_forbidden");
                    } else {
                        try {
                            if (Double.isFinite(grade) && grade >= -10.0 && grade <= 10.0) {
                                double hundredths = grade * 100.0;
                                // Only whole hundredths pass: 2.5 gives 250.0 and is sent, while
                                // 1.234 gives 123.4, is 0.4 off a whole number and is rejected.
                                if (Math.abs(Math.round(hundredths) - hundredths) <= 1e-05) {
                                    // Negative grades go out in two's complement: -1.5 gives raw
                                    // -150, sent as bytes 106 and 0xFF.
                                    int raw = (int) Math.round(hundredths);
                                    // grade goes out in 0.01 % units, little-endian
                                    client.writeControlPoint(13, new byte[]{17, 0, 0, (byte) raw, (byte) (raw >> 8), 40, 51});
                                    // Leaving the switch here is what skips the throw below.
                                    break;
                                }
                            }
                            // Out-of-range, non-finite and off-step grades all end here and reach
                            // setError through the catch.
                            throw new IllegalArgumentException("ROLLR grade must be -10..10 percent in 0.01 steps");
                        } catch (IllegalArgumentException e) {
                            client.setError(e.getMessage());
                        }
                    }
                }
                break;
            case 1:
                {
                    TrainerGattClient client = (TrainerGattClient) target;
                    double level = value;
                    try {
                        ResistanceRange range = client.pendingStepA;
                        // Without a resistance range read from the trainer no level can be
                        // converted, so nothing is written and the message becomes the client's
                        // error.
                        if (range == null) {
                            throw new IllegalArgumentException("resistance range unavailable");
                        }
                        int raw = range.toRaw(level);
                        client.writeControlPoint(2, new byte[]{4, (byte) raw, (byte) (raw >> 8)});
                    } catch (IllegalArgumentException e) {
                        client.setError(e.getMessage());
                    }
                }
                break;
            default:
                {
                    MonthlyStatsCallback cb = (MonthlyStatsCallback) target;
                    double finalDistance = value;
                    Toast.makeText(cb.owner.O(),
                        LanguageStrings.localize(LanguageText.app, "已添加 ") + HistoryCalendarFragment.formatNumber(finalDistance) + LanguageStrings.localize(LanguageText.app, " km 训练"),
                        Toast.LENGTH_SHORT).show();
                    ExperienceRenderer.clearApiCache(cb.owner.O());
                    cb.owner.refreshCalendar();
                }
                break;
        }
    }
}
