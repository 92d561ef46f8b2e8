/*
 * Receives loaded items for the sport home fragment and forwards them to a TaskRunnable run on the
 * host activity's UI thread, together with the request id, anchor view and two texts captured at
 * construction.
 */
package app.ui4;

import android.view.View;

import com.example.relay_apk.ui.ItemsListener;

import app.jaldaren.session.TaskRunnable;

import java.util.List;

public final class ResultListener implements ItemsListener {
    public final SportHomeFragment host;
    public final long requestId;
    public final View anchorView;
    public final String titleText;
    public final String subtitleText;

    /**
     * All five values are stored unchanged and passed on to TaskRunnable when items arrive.
     */
    public ResultListener(SportHomeFragment host, long requestId, View anchorView, String titleText, String subtitleText) {
        this.host = host;
        this.requestId = requestId;
        this.anchorView = anchorView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    /** 数据加载完成后切回 UI 线程处理结果。 */
    @Override
    public final void onItemsLoaded(List items) {
        SportHomeFragment outer = this.host;
        androidx.appcompat.app.l_2 a = outer.k();
        // When host.k() returns null, the items are dropped and nothing is posted.
        if (a == null) return;
        String title = this.titleText;
        String sub = this.subtitleText;
        long rid = this.requestId;
        View anchor = this.anchorView;
        a.runOnUiThread(new TaskRunnable(outer, rid, anchor, title, sub, items, 17));
    }
}
