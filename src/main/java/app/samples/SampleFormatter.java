package app.samples;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.workout.RunSample;
import app.workout.SensorSample;

/** One line describing the latest live sample of a run, as the run menu's status shows it. */
public final class SampleFormatter {
    private SampleFormatter() {
    }

    /**
     * The known, finite values of the sample joined with " · ": speed (or 500 m pace for rowing),
     * cadence (stroke rate for rowing), power and heart rate. "最新采样不可读" when none is known.
     */
    public static String describe(String activityType, Object sample) {
        boolean rowing = "rowing".equals(activityType);
        double speedKmh = Double.NaN, cadence = Double.NaN, power = Double.NaN, heartRate = Double.NaN;
        if (sample instanceof RunSample) {
            RunSample s = (RunSample) sample;
            speedKmh = s.speedKmh;
            cadence = s.cadence;
            power = s.power;
            heartRate = s.heartRate;
        } else if (sample instanceof SensorSample) {
            SensorSample s = (SensorSample) sample;
            speedKmh = s.speed;
            cadence = s.cadence;
            power = s.power;
            heartRate = s.heartRate;
        }
        List<String> parts = new ArrayList<>();
        if (Double.isFinite(speedKmh) && speedKmh > 0) {
            if (rowing) {
                long seconds = Math.round(1800.0 / speedKmh);
                parts.add(String.format(Locale.CHINA, "500米配速 %d:%02d", seconds / 60, seconds % 60));
            } else {
                parts.add(String.format(Locale.CHINA, "速度 %.1f km/h", speedKmh));
            }
        }
        if (Double.isFinite(cadence) && cadence > 0) {
            parts.add(String.format(Locale.CHINA, rowing ? "划频 %.0f spm" : "踏频 %.0f rpm", cadence));
        }
        if (Double.isFinite(power) && power > 0) parts.add(String.format(Locale.CHINA, "功率 %.0f W", power));
        if (Double.isFinite(heartRate) && heartRate > 0) parts.add(String.format(Locale.CHINA, "心率 %.0f bpm", heartRate));
        return parts.isEmpty() ? "最新采样不可读" : "最新采样：" + String.join(" · ", parts);
    }
}
