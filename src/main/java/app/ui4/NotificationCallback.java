/*
 * Receives the response for one page of notifications. When the page parses and the cursor
 * advanced, a NotificationListTask is queued through the page fragment's runOnUiIfAlive with the
 * list, the views and the client. A parse failure or a call error instead queues a
 * ReadCallbackTask carrying a DeferredCallRunnable, whose last argument is 1 after a bad response
 * and 0 after onError. Cursor, page size, account, tag, client and views are all fixed at
 * construction and passed on unchanged.
 */
package app.ui4;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;

import app.ble2.ReadCallbackTask;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.TokenCallback;

public final class NotificationCallback implements TokenCallback {
    public final PageFragment controller;
    /**
     * When the cursor is positive it must be strictly above the first parsed notification's id. A
     * value of 0 or less turns the check off.
     */
    public final long cursor;
    public final Account scope;
    public final int pageSize;
    public final TextView titleView;
    public final TextView subtitleView;
    public final CoachApiClient resultHandler;
    public final String tag;
    public final LinearLayout headerLayout;
    public final LinearLayout footerLayout;
    public final TextView footerText;
    public NotificationCallback(PageFragment controller, long cursor,
            Account account, int pageSize, TextView titleView, TextView subtitleView,
            CoachApiClient coachApiClient, String tag, LinearLayout headerLayout, LinearLayout linearLayout,
            TextView textView) {
        this.controller = controller;
        this.cursor = cursor;
        this.scope = account;
        this.pageSize = pageSize;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.resultHandler = coachApiClient;
        this.tag = tag;
        this.headerLayout = headerLayout;
        this.footerLayout = linearLayout;
        this.footerText = textView;
    }

    @Override
    public final void onToken(String response) {
        PageFragment controller = this.controller;
        try {
            List<Notification2> items = RunDataUtils.parseNotifications(response);
            // For example, with cursor 500, a first id of 500 or 520 is treated like malformed
            // JSON, while 480 passes. An empty list always passes.
            if(cursor > 0 && !items.isEmpty() && ((Notification2) items.get(0)).id >= cursor){
                throw new JSONException("notification cursor did not advance");
            }
            TextView titleView = this.titleView;
            TextView subtitleView = this.subtitleView;
            controller.runOnUiIfAlive(this.scope, new NotificationListTask(this, this.pageSize, items, this.resultHandler, this.scope, this.headerLayout, this.footerLayout, this.footerText, titleView, subtitleView));
        } catch (JSONException ignored) {
            CoachApiClient resultHandler = this.resultHandler;
            Account scope = this.scope;
            String tag = this.tag;
            LinearLayout headerLayout = this.headerLayout;
            LinearLayout footerLayout = this.footerLayout;
            TextView footerText = this.footerText;
            TextView titleView = this.titleView;
            TextView subtitleView = this.subtitleView;
            DeferredCallRunnable deferredCallRunnable = new DeferredCallRunnable(this, resultHandler, scope, tag, headerLayout, footerLayout, footerText, titleView, subtitleView, 1);
            // Dereferences controller so that a null controller fails here with
            // NullPointerException before anything is queued.
            controller.getClass();
            controller.runOnUiIfAlive(this.scope, new ReadCallbackTask(controller, this.pageSize, this.cursor, subtitleView, deferredCallRunnable, this.titleView));
        }
    }

    @Override
    public final void onError(String ignored) {
        // The error text is ignored. The 0 flag is the only thing that separates this path from
        // the parse-failure path in onToken, which passes 1.
        DeferredCallRunnable deferredCallRunnable = new DeferredCallRunnable(this, this.resultHandler, this.scope, this.tag, this.headerLayout, this.footerLayout, this.footerText, this.titleView, this.subtitleView, 0);
        PageFragment controller = this.controller;
        controller.getClass();
        controller.runOnUiIfAlive(this.scope, new ReadCallbackTask(controller, this.pageSize, this.cursor, this.subtitleView, deferredCallRunnable, this.titleView));
    }
}
