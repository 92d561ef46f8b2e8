/*
 * Reports a failed training start to the CoachPlanFragment held in owner.points with the stored
 * token. Kind 0 reports a failed network confirmation; any other kind reports a failed server plan
 * check.
 */
package app.ui4;

import app.intercom.RouteDraft;

public final class TrainingFailureRunnable implements Runnable {
  public final RouteDraft owner;
  public final long token;
  public final int kind;

  public TrainingFailureRunnable(RouteDraft owner, long token, int kind) {
    this.owner = owner;
    this.token = token;
    this.kind = kind;
  }

  @Override public final void run() {
    if (kind == 0) {
      CoachPlanFragment.finishAction((CoachPlanFragment) owner.points, token,
          "联网确认失败，未开始训练，请重试");
    } else {
      CoachPlanFragment.finishAction((CoachPlanFragment) owner.points, token,
          "服务器计划校验失败，未开始训练");
    }
  }
}
