/*
 * Records each checkbox toggle of a multi-choice dialog into the shared boolean array, indexed by
 * item position, so whoever holds the same array sees the current choices.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
   public final boolean[] checked;

   public MultiChoiceListener(boolean[] checked) {
      this.checked = checked;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
      int none = SettingsActivity.NONE;
      this.checked[which] = isChecked;
   }
}
