/*
 * Builds an immutable status from a numeric motion state of 1 to 7. It holds the state's lowercase
 * name, moving and confirmed flags, a freshness flag and bilingual labels. The labels are picked
 * by the bucket TextJoiner assigns to the state. The cue texts and duration are passed in
 * unchanged.
 */
package app.workout;

import app.journey.TextJoiner;
import java.util.Locale;

/** Immutable motion status with bilingual labels and the current cue texts. */
public final class MotionStatus {
    public final String motionState;
    public final boolean moving;
    public final boolean movementConfirmed;
    public final boolean telemetryFresh;
    public final String labelZh;
    public final String labelEn;
    public final String cueTitle;
    public final String cueSubtitle;
    public final String cueHint;
    public final long durationMillis;

    public MotionStatus(
            int state,
            boolean live,
            String title,
            String subtitle,
            String hint,
            long duration) {
        // The numbers 1 through 7 map in order to the seven names, so state 2 is MOVING. Any other
        // value throws before a field is set, so no status exists for an unknown state.
        String stateName;
        switch (state) {
            case 1:
                stateName = "WAITING_DATA";
                break;
            case 2:
                stateName = "MOVING";
                break;
            case 3:
                stateName = "COASTING";
                break;
            case 4:
                stateName = "RESTING";
                break;
            case 5:
                stateName = "RESUMING";
                break;
            case 6:
                stateName = "PAUSED";
                break;
            case 7:
                stateName = "SUSPENDED";
                break;
            default:
                throw new NullPointerException();
        }
        // Locale.ROOT keeps lowercasing independent of the device language, so "WAITING_DATA"
        // always becomes "waiting_data".
        this.motionState = stateName.toLowerCase(Locale.ROOT);
        this.moving = state == 2;
        // Confirmation carries no separate evidence here: it is true exactly when the state is 2.
        this.movementConfirmed = moving;
        this.telemetryFresh = live;
        // Labels follow the bucket that TextJoiner.bucket returns for the state, not the state
        // number itself; bucket values outside 1 to 6 fall to the waiting-for-data pair.
        switch (TextJoiner.bucket(state)) {
            case 1:
                labelZh = "节奏稳定 · 跟随实时运动数据";
                labelEn = "Steady rhythm · Following live measurements";
                break;
            case 2:
                labelZh = "暂缓发力 · 按舒适节奏调整";
                labelEn = "Easing off · Follow a comfortable rhythm";
                break;
            case 3:
                labelZh = "轻松恢复 · 实时读数显示暂未发力";
                labelEn = "Easy recovery · Live readings show little effort";
                break;
            case 4:
                labelZh = "正在恢复节奏 · 再稳定一下";
                labelEn = "Finding your rhythm · Settle in gently";
                break;
            case 5:
                labelZh = "已暂停 · 准备好后再继续";
                labelEn = "Paused · Continue when ready";
                break;
            case 6:
                labelZh = "场景提示已暂停";
                labelEn = "Scene commentary is paused";
                break;
            default:
                labelZh = "等待实时运动数据 · 暂不判断是否停止";
                labelEn = "Waiting for live data · Movement is unknown";
                break;
        }
        this.cueTitle = title;
        this.cueSubtitle = subtitle;
        this.cueHint = hint;
        this.durationMillis = duration;
    }
}
