/*
 * Bridges CSC and cycling-power sensor callbacks to the scan manager's UI. Each live snapshot is
 * turned into status text and handed to the manager's runOnMain as a task tagged with this
 * listener's time and label.
 */
package app.ble;

import java.util.Locale;

import kotlin.math.MathKt;
import app.relay.Utils;

public final class CscDataListener implements SampleListener, CpsListener {
    public final String label;
    public final BleScanManager sink;
    public final long time;

    public CscDataListener(BleScanManager bleScanManager, long time, String label) {
        this.sink = bleScanManager;
        this.time = time;
        this.label = label;
    }

    @Override // app.ble.CpsListener
    public void onMeasurement(CpsLiveSnapshot measurement) {
        String str;
        Integer num = measurement.watts;
        // A power reading without a watt value is dropped and nothing is posted.
        if (num != null) {
            int watts = num.intValue();
            PowerScope powerScope = measurement.scope;
            // Maps the scope through a switch table. A null scope becomes -1 and falls into the
            // "scope unconfirmed" text, index 1 gives the whole-bike text, and index 2 gives the
            // one-side/partial text.
            int i = powerScope == null ? -1 : ScanModeSwitchMap.powerScopeIndex[powerScope.ordinal()];
            if (i != 1) {
                str = i != 2 ? "范围未确认" : "单侧/部分";
            } else {
                str = "整车";
            }
            this.sink.runOnMain(new SensorAction(this.sink, this.time, this.label, watts, str));
        }
    }

    @Override // app.ble.SampleListener
    public void onSample(CscLiveSnapshot sample) {
        Number speedKmh = sample.speedKmh;
        Number cadenceRpm = sample.cadenceRpm;
        // Posts only when speed or cadence is present, and each missing value gets its own
        // placeholder text. For example, speed 25.04 gives "25.0 km/h" and cadence 89.6 rounds to
        // "90 rpm".
        if (speedKmh != null || cadenceRpm != null) {
            String speedText = speedKmh != null ? String.format(Locale.US, "%.1f km/h", speedKmh.doubleValue()) : "轮速待轮周长/有效数据";
            String cadenceText = cadenceRpm != null ? Utils.concatIntString(MathKt.roundToInt(cadenceRpm.doubleValue()), " rpm") : null;
            if (cadenceText == null) {
                cadenceText = "踏频待有效数据";
            }
            this.sink.runOnMain(new LiveStatusTask(this.sink, this.time, this.label, speedText, cadenceText));
        }
    }
}
