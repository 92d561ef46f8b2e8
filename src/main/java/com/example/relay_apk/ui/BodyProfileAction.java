/*
 * Runnable that carries one small UI action for BodyProfileWizardActivity, chosen by an integer
 * code at construction and carried out when run. Codes 0 to 3 and any unmatched code set the
 * training intent string. Codes 5 to 7 set the profile gender and then refresh the gender buttons.
 * Code 8 posts a new code-4 instance to the activity's scroll view, so the scroll step runs later
 * from the scroll view's message queue rather than right away.
 */
package com.example.relay_apk.ui;

import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

public final class BodyProfileAction implements Runnable {
    /**
     * Selects the switch branch in run; any value other than 0 to 8 falls to the default branch.
     */
    public final int action;
    public final BodyProfileWizardActivity activity;

    public BodyProfileAction(BodyProfileWizardActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        BodyProfileWizardActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.setTrainingIntent("\u63d0\u5347\u8010\u529b");
                return;
            case 1:
                activity.setTrainingIntent("\u4f53\u91cd\u7ba1\u7406");
                return;
            case 2:
                activity.setTrainingIntent("\u5907\u8d5b");
                return;
            case 3:
                activity.setTrainingIntent("");
                return;
            case 4:
                // Reset before the checks below, so the flag is false whether or not a scroll
                // happens.
                activity.scrollPending = false;
                if (activity.canAutoScroll()) {
                    View focused = activity.activeInput;
                    // Scrolls only while the tracked input still holds focus; a null or unfocused
                    // input leaves the scroll position unchanged.
                    if (focused != null && focused.hasFocus()) {
                        // Scroll so the target view's bottom edge plus a small margin is visible
                        View target = activity.findViewById(2131230862);
                        Rect visibleFrame = new Rect();
                        activity.scrollView.getWindowVisibleDisplayFrame(visibleFrame);
                        int[] scrollLocation = new int[2];
                        int[] targetLocation = new int[2];
                        activity.scrollView.getLocationOnScreen(scrollLocation);
                        target.getLocationOnScreen(targetLocation);
                        // The usable bottom is the lower of the window's visible frame and the
                        // scroll view's on-screen inner bottom, e.g. frame bottom 1500 against
                        // scroll view top 200 + height 1600 - padding 40 = 1760 gives 1500.
                        int visibleBottom = Math.min(visibleFrame.bottom,
                                activity.scrollView.getHeight() + scrollLocation[1] - activity.scrollView.getPaddingBottom());
                        int scrollY = activity.scrollView.getScrollY();
                        int targetBottom = target.getHeight() + targetLocation[1];
                        // Scrolls down only by how far the target's bottom plus the dp(8) margin
                        // passes the usable bottom; e.g. target bottom 1550, margin 24, usable
                        // 1500 and scrollY 300 give 374, while a fully visible target clamps to 0
                        // and keeps scrollY.
                        int destination = Math.max(0, activity.dp(8.0F) + targetBottom - visibleBottom) + scrollY;
                        ScrollView scroll = activity.scrollView;
                        scroll.smoothScrollTo(scroll.getScrollX(), destination);
                        ScrollView scrollAgain = activity.scrollView;
                        scrollAgain.smoothScrollTo(scrollAgain.getScrollX(), destination);
                    }
                }
                return;
            case 5:
                activity.profile.gender = "F";
                activity.refreshGenderButtons();
                return;
            case 6:
                activity.profile.gender = "M";
                activity.refreshGenderButtons();
                return;
            case 7:
                activity.profile.gender = "NA";
                activity.refreshGenderButtons();
                return;
            case 8:
                activity.scrollView.post(new BodyProfileAction(activity, 4));
                return;
            default:
                activity.setTrainingIntent("\u4fdd\u6301\u6d3b\u529b");
                return;
        }
    }
}
