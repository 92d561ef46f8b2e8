/*
 * Keeps a NumberPicker in step with a free-text field: after each edit the text is parsed, rounded
 * and clamped into the picker's range.
 */
package com.example.relay_apk.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.NumberPicker;

public final class ClampedTextWatcher implements TextWatcher {
  public final EditProfileActivity activity;
  public final boolean metric;
  public final int min;
  public final int max;
  public final NumberPicker picker;

  public ClampedTextWatcher(EditProfileActivity activity, boolean metric, int min, int max, NumberPicker picker) {
    this.activity = activity;
    this.metric = metric;
    this.min = min;
    this.max = max;
    this.picker = picker;
  }

  @Override public final void beforeTextChanged(CharSequence text, int start, int count, int after) {}

  @Override public final void onTextChanged(CharSequence text, int start, int before, int count) {}

  @Override public final void afterTextChanged(Editable editable) {
    // Edits are ignored while the activity flag for this mode is set: keepSession when metric,
    // saving otherwise.
    if (metric && activity.keepSession || !metric && activity.saving) {
      return;
    }

    long value;
    try {
      // Rounds to the nearest whole number, so "72.5" becomes 73; empty or non-numeric text leaves
      // the picker unchanged.
      value = Math.round(Double.parseDouble(editable.toString().trim()));
    } catch (Exception ignored) {
      return;
    }

    // With min 30 and max 250, 300 becomes 250 and 12 becomes 30.
    int clamped = (int) Math.max(min, Math.min(max, value));
    clamped = Math.max(min, clamped);
    picker.setValue(clamped);
  }
}
