/*
 * A Runnable that compares a captured messageId with CoachChatFragment.memoryEpoch when it runs
 * and writes a fixed memory label into statusView if they match. Mode 0 and every other mode take
 * identical steps.
 */
package app.ui4;

import android.widget.TextView;

import app.plan.DispatchingCallback;

public final class MemoryStatusTask implements Runnable {
    public final int mode;
    public final DispatchingCallback holder;
    public final long messageId;
    public final TextView statusView;

    public MemoryStatusTask(DispatchingCallback holder, long messageId, TextView statusView, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.messageId = messageId;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // holder.context must be a CoachChatFragment at run time, or the cast throws
                // ClassCastException.
                CoachChatFragment attached = (CoachChatFragment) holder.context;
                // 仅在记忆状态未被更新时显示待确认
                if (messageId == attached.memoryEpoch) {
                    // setMemoryLabel is static, so the label goes to the captured statusView
                    // rather than to a view looked up from the fragment.
                    CoachChatFragment.setMemoryLabel(statusView, "AI \u8bb0\u5fc6 \u00b7 \u72b6\u6001\u5f85\u786e\u8ba4");
                }
                break;
            }
            default: {
                CoachChatFragment attached = (CoachChatFragment) holder.context;
                if (messageId == attached.memoryEpoch) {
                    CoachChatFragment.setMemoryLabel(statusView, "AI \u8bb0\u5fc6 \u00b7 \u72b6\u6001\u5f85\u786e\u8ba4");
                }
                break;
            }
        }
    }

}
