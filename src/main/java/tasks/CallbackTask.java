package tasks;

import android.view.View;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ui4.ScheduleCallback;

/**
 * A failed request's message on its page, posted to the UI thread. Kind 9: the notification feed of
 * a page, shown only while the page's request generation is still the one the request had.
 */
public final class CallbackTask implements Runnable {
    public final Object owner;
    public final long requestId;
    public final int kind;

    public CallbackTask(Object owner, long requestId, int kind) {
        this.owner = owner;
        this.requestId = requestId;
        this.kind = kind;
    }

    @Override
    public void run() {
        ScheduleCallback callback = (ScheduleCallback) owner;
        if (requestId != callback.host.generation) return;
        callback.statusView.setText(LanguageStrings.localize(LanguageText.app, "消息加载失败，点击重试"));
        callback.statusView.setVisibility(View.VISIBLE);
    }
}
