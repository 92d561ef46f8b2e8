/*
 * Turns seek bar movement into a measurement value, writes it to the sheet's direct input field,
 * then refreshes the sheet.
 */
package com.example.relay_apk.ui;

import android.widget.EditText;
import android.widget.SeekBar;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final BodyMeasureSheet sheet;
    public final int minValue;
    public final double step;

    public SeekBarListener(BodyMeasureSheet bodyMeasureSheet, int i, double d) {
        this.sheet = bodyMeasureSheet;
        this.minValue = i;
        this.step = d;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Only user drags are handled, and nothing happens while the sheet's updating flag is
        // raised.
        if (z) {
            BodyMeasureSheet bodyMeasureSheet = this.sheet;
            if (!bodyMeasureSheet.updating) {
                // The value is min + step × progress, computed in BigDecimal. With min 40 and step
                // 0.1, progress 25 gives exactly 42.5, and progress 20 gives 42.0, stripped to
                // "42"; a zero result is written as plain "0".
                BigDecimal scale = BigDecimal.valueOf(this.minValue).add(BigDecimal.valueOf(this.step).multiply(BigDecimal.valueOf(i)));
                bodyMeasureSheet.currentText = (scale.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : scale.stripTrailingZeros()).toPlainString();
                // The flag is raised around setText and setSelection and dropped before
                // refreshValue(true) runs.
                bodyMeasureSheet.updating = true;
                EditText editText = bodyMeasureSheet.directInput;
                editText.setText(bodyMeasureSheet.currentText);
                editText.setSelection(bodyMeasureSheet.currentText.length());
                bodyMeasureSheet.updating = false;
                bodyMeasureSheet.refreshValue(true);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
