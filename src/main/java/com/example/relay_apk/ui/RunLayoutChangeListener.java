/*
 * Forwards layout changes of RunActivity views to the activity, choosing the handler by the index
 * given at construction: 0 goes to the map handler, and 1 and 2 go to the panel handler. Any other
 * index resizes the overlay highlight drawable to the view's new size.
 */
package com.example.relay_apk.ui;

import android.view.View;

public final class RunLayoutChangeListener implements View.OnLayoutChangeListener {

  public final int action;
  public final RunActivity activity;

  public RunLayoutChangeListener(RunActivity activity, int index) {
    this.action = index;
    this.activity = activity;
  }

  @Override
  public void onLayoutChange(
      View v,
      int left,
      int top,
      int right,
      int bottom,
      int oldLeft,
      int oldTop,
      int oldRight,
      int oldBottom) {
    RunActivity context = this.activity;
    switch (action) {
      case 0:
        boolean flag = RunActivity.authPromptShown;
        context.onMapLayoutChanged();
        return;
      case 1:
        flag = RunActivity.authPromptShown;
        context.onPanelLayoutChanged();
        return;
      case 2:
        flag = RunActivity.authPromptShown;
        context.onPanelLayoutChanged();
        return;
    }

    // Bounds are relative to the view itself, so left 20 and right 380 give a width of 360.
    context.overlayHighlight.setBounds(0, 0, right - left, bottom - top);
  }
}
