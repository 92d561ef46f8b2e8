package com.example.relay_apk.ui;

import app.ui4.BindingResult;
import app.ui4.ItemClickListener;
import app.ui4.JudgeResultCallback;
import app.ui4.LeaderboardFragment;

/**
 * Shows the leaderboard verdict on one run (kind 27, from JudgeResultCallback): whether it counts
 * and why not, the appeal so far, and an appeal button while it may be appealed.
 */
public final class RankingResultRunnable implements Runnable {
    public final JudgeResultCallback callback;
    public final BindingResult result;
    public final long runId;
    public final int kind;

    public RankingResultRunnable(JudgeResultCallback callback, BindingResult result, long runId, int kind) {
        this.callback = callback;
        this.result = result;
        this.runId = runId;
        this.kind = kind;
    }

    @Override
    public void run() {
        LeaderboardFragment fragment = callback.host;
        BindingResult run = result;
        fragment.resultList.removeAllViews();
        String title = "本条记录 · #" + runId + (run.included ? " · 已计入榜单" : " · 未计入榜单");
        fragment.resultList.addView(fragment.createCard(title, run.included ? null : run.reason));
        if (run.appeal != null) {
            fragment.resultList.addView(fragment.createCard("申诉 · " + run.appeal.status, run.appeal.resolution));
        } else if (run.appealable) {
            fragment.resultList.addView(fragment.createActionButton("申诉本条判定", new ItemClickListener(callback, 0, run)));
        }
    }
}
