/*
 * One listener type serves several result-screen buttons, chosen by the action code given at
 * construction: 0 closes the activity, 1 asks it to load a report with mode 1, and every other
 * code asks for mode 3.
 */
package com.example.relay_apk.ui;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
   public final int action;
   public final IndoorGameResultActivity136 activity;

   public ActivityClickListener(IndoorGameResultActivity136 activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      IndoorGameResultActivity136 activity = this.activity;
      int action = this.action;
      int noAction = IndoorGameResultActivity136.NO_ACTION;
      ReportRunnable report;
      switch (action) {
         case 0:
            activity.finish();
            break;
         case 1:
            report = new ReportRunnable(activity, 1);
            activity.loadReport(report);
            break;
         // Any code other than 0 and 1, negatives included, ends up here.
         default:
            report = new ReportRunnable(activity, 3);
            activity.loadReport(report);
      }

   }
}
