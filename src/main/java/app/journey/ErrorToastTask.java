/*
 * Reports a failed operation on a JourneyActivity as a status line: a fixed prefix chosen by kind,
 * joined with the exception text through messageOrDefault. Kinds 0, 1 and the default also clear
 * capturePending, which lets ClickListener start another capture. The default case additionally
 * calls scheduleExport. As a Runnable, it carries the activity and the error to wherever it is
 * run.
 */
package app.journey;

import com.example.relay_apk.journey.JourneyActivity;

public final class ErrorToastTask implements Runnable {
    // Selects which failure message this instance reports.
    public final int kind;

    public final JourneyActivity activity;

    public final Exception error;

    public ErrorToastTask(JourneyActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        Exception error = this.error;
        JourneyActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.capturePending = false;
                activity.setStatus("\u672a\u4fdd\u5b58\uff1a".concat(JourneyActivity.messageOrDefault(error)));
                break;
            case 1:
                activity.capturePending = false;
                activity.setStatus("\u5bfc\u5165\u5931\u8d25\uff1a".concat(JourneyActivity.messageOrDefault(error)));
                break;
            case 2:
                // Kinds 2 and 3 leave capturePending unchanged.
                activity.setStatus("\u9884\u89c8\u5931\u8d25\uff1a".concat(JourneyActivity.messageOrDefault(error)));
                break;
            case 3:
                activity.setStatus("\u5206\u4eab\u5931\u8d25\uff1a".concat(JourneyActivity.messageOrDefault(error)));
                break;
            default:
                activity.capturePending = false;
                activity.setStatus("\u90e8\u5206\u7d20\u6750\u672a\u5220\u9664\uff1a".concat(JourneyActivity.messageOrDefault(error)));
                // Export is still scheduled even though some items were not deleted.
                activity.scheduleExport();
                break;
        }
    }
}
