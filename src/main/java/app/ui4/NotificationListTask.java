/*
 * Applies a finished notification request on the UI thread in one of two modes, fixed by which
 * constructor built the task. Mode 0 appends a fetched page to the page fragment's item list and
 * redraws every row, the empty view, the mark-all button and the load-more button. Mode 1 redraws
 * the list for the current filter and may then open a deep link. Both modes act only while
 * `requestId` equals the fragment's `generation`, so a response from an older request does
 * nothing. The same header, list and button views are passed on to click listeners so later
 * actions can redraw them.
 */
package app.ui4;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.session.CoachApiClient;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

public final class NotificationListTask implements Runnable {
    /**
     * A NotificationCallback in mode 0 or a ScheduleCallback in mode 1.
     */
    public final Object owner;
    /**
     * A List of fetched items in mode 0; in mode 1 a deep-link string, possibly null.
     */
    public final Object payload;
    public final CoachApiClient callback;
    public final Account loader;
    public final LinearLayout headerLayout;
    public final LinearLayout itemList;
    public final TextView markAllButton;
    public final TextView loadMoreButton;
    public final TextView emptyView;
    /**
     * Request generation captured at dispatch, compared with `generation` before anything is
     * changed.
     */
    public final int requestId;
    public final int mode;

    /**
     * Mode 0 constructor, used for a fetched page of notifications.
     */
    public NotificationListTask(NotificationCallback owner, int requestId, List payload, CoachApiClient callback, Account loader, LinearLayout headerLayout, LinearLayout itemList, TextView markAllButton, TextView loadMoreButton, TextView emptyView) {
        mode = 0;
        this.owner = owner;
        this.requestId = requestId;
        this.payload = payload;
        this.callback = callback;
        this.loader = loader;
        this.headerLayout = headerLayout;
        this.itemList = itemList;
        this.markAllButton = markAllButton;
        this.loadMoreButton = loadMoreButton;
        this.emptyView = emptyView;
    }

    /**
     * Mode 1 constructor, used for a filter redraw with an optional deep link.
     */
    public NotificationListTask(ScheduleCallback owner, int requestId, CoachApiClient callback, Account loader, LinearLayout headerLayout, LinearLayout itemList, TextView markAllButton, TextView loadMoreButton, TextView emptyView, String payload) {
        mode = 1;
        this.owner = owner;
        this.requestId = requestId;
        this.callback = callback;
        this.loader = loader;
        this.headerLayout = headerLayout;
        this.itemList = itemList;
        this.markAllButton = markAllButton;
        this.loadMoreButton = loadMoreButton;
        this.emptyView = emptyView;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final NotificationCallback outer = (NotificationCallback) owner;
                int requestId = this.requestId;
                List payload = (List) this.payload;
                CoachApiClient callback = this.callback;
                Account loader = this.loader;
                LinearLayout headerLayout = this.headerLayout;
                LinearLayout itemList = this.itemList;
                TextView markAllButton = this.markAllButton;
                TextView loadMoreButton = this.loadMoreButton;
                TextView emptyView = this.emptyView;

                PageFragment controller = outer.controller;
                // A stale page is discarded before it can touch `items`.
                if (requestId != controller.generation) {
                    break;
                }
                // Pages are appended, so earlier pages stay in the list.
                controller.items.addAll(payload);
                // A full page of exactly 50 means more may exist, e.g. 50 items sets `loadingMore`
                // and 37 clears it.
                outer.controller.loadingMore = payload.size() == 50;
                final PageFragment p = outer.controller;
                // Every row is rebuilt from `items`, so re-running never duplicates views.
                itemList.removeAllViews();
                // Counted over all loaded items during the rebuild and used below for the mark-all
                // button.
                int unread = 0;
                for (Notification2 n : p.items) {
                    if (!n.read) {
                        unread++;
                    }

                    // Notification row: type icon, title and body, time and chevron.
                    LinearLayout notificationView = new LinearLayout(p.O());
                    notificationView.setOrientation(LinearLayout.HORIZONTAL);
                    notificationView.setGravity(Gravity.CENTER_VERTICAL);
                    notificationView.setPadding(p.dp(12), p.dp(12), p.dp(10), p.dp(12));
                    notificationView.setMinimumHeight(p.dp(68));
                    notificationView.setBackgroundResource(2131165312);
                    // Read rows are dimmed to 58% opacity.
                    notificationView.setAlpha(n.read ? 0.58f : 1f);
                    LinearLayout.LayoutParams notificationItemParams = new LinearLayout.LayoutParams(-1, -2);
                    notificationItemParams.bottomMargin = p.dp(8);
                    notificationView.setLayoutParams(notificationItemParams);
                    ImageView notificationIv = new ImageView(p.O());
                    // Training notifications get their own icon; every other category shares one.
                    notificationIv.setImageResource("training".equals(n.category) ? 2131165457 : 2131165507);
                    notificationIv.setColorFilter(C.b_2.a(p.O(), 2131034137));
                    notificationView.addView(notificationIv, new LinearLayout.LayoutParams(p.dp(20), p.dp(20)));
                    LinearLayout.LayoutParams notificationParams = new LinearLayout.LayoutParams(
                            0, -2, 1f);
                    notificationParams.leftMargin = p.dp(10);
                    LinearLayout textColumn = new LinearLayout(p.O());
                    textColumn.setOrientation(LinearLayout.VERTICAL);
                    notificationView.addView(textColumn, notificationParams);
                    TextView notificationTv = new TextView(p.O());
                    notificationTv.setText(n.title);
                    notificationTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                    notificationTv.setTypeface(null, Typeface.BOLD);
                    notificationTv.setTextColor(C.b_2.a(p.O(), 2131034925));
                    notificationTv.setMaxLines(1);
                    notificationTv.setEllipsize(TextUtils.TruncateAt.END);
                    textColumn.addView(notificationTv);
                    TextView notificationTv2 = new TextView(p.O());
                    notificationTv2.setText(n.body);
                    notificationTv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                    notificationTv2.setTextColor(C.b_2.a(p.O(), 2131034927));
                    notificationTv2.setMaxLines(2);
                    notificationTv2.setEllipsize(TextUtils.TruncateAt.END);
                    textColumn.addView(notificationTv2);
                    LinearLayout f = new LinearLayout(p.O());
                    f.setOrientation(LinearLayout.VERTICAL);
                    f.setGravity(Gravity.END);
                    // Fixed-width right column holding the time and the chevron.
                    LinearLayout.LayoutParams fparams = new LinearLayout.LayoutParams(
                            p.dp(84), -2);
                    fparams.leftMargin = p.dp(4);
                    notificationView.addView(f, fparams);
                    TextView textView = new TextView(p.O());
                    String timeText = n.createdAt;
                    // Show the time in local time when it parses; otherwise keep the raw text.
                    formatTime:
                    {
                        // An offset timestamp is tried first, then one without an offset, which is
                        // taken as UTC. If neither parses, the raw text is shown unchanged.
                        OffsetDateTime parsed;
                        try {
                            parsed = OffsetDateTime.parse(timeText);
                        } catch (DateTimeParseException unused) {
                            try {
                                parsed = LocalDateTime.parse(timeText).atOffset(ZoneOffset.UTC);
                            } catch (DateTimeParseException unused2) {
                                break formatTime;
                            }
                        }
                        try {
                            // Converted to the device zone before formatting, so UTC timestamps
                            // show local time.
                            timeText = parsed.atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("M月d日 HH:mm"));
                        } catch (DateTimeParseException unused) {
                        }
                    }
                    textView.setText(timeText);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                    textView.setTextColor(C.b_2.a(p.O(), 2131034927));
                    textView.setGravity(Gravity.END);
                    f.addView(textView);
                    TextView textView4 = new TextView(p.O());
                    // Unread rows get a dot before the chevron.
                    String chevronText = n.read ? "›" : "●  ›";
                    textView4.setText(chevronText);
                    textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                    textView4.setTextColor(C.b_2.a(p.O(), n.read ? 2131034927 : 2131034137));
                    textView4.setGravity(Gravity.END);
                    f.addView(textView4);
                    // Spoken label for accessibility: category, read state, title and body. Any
                    // category other than training or social is read as system.
                    StringBuilder description = new StringBuilder()
                            .append("training".equals(n.category) ? "训练" : ("social".equals(n.category) ? "互动" : "系统"))
                            .append(LanguageStrings.localize(LanguageText.app, "消息，"));
                    String readState = n.read ? LanguageStrings.localize(LanguageText.app, "已读") : LanguageStrings.localize(LanguageText.app, "未读");
                    description.append(readState).append("，").append(n.title).append("，").append(n.body);
                    notificationView.setContentDescription(description.toString());
                    // Tagged by notification id so the row can be located later.
                    String tag = "notification_" + n.id;
                    notificationView.setTag(tag);
                    notificationView.setClickable(true);
                    // The listener gets every shared view so that opening a row can redraw the
                    // list and buttons.
                    notificationView.setOnClickListener(new ActionClickListener5(p, loader, n, callback, headerLayout, itemList, markAllButton, loadMoreButton, emptyView));
                    itemList.addView(notificationView);
                }

                // The listener is cleared because the same empty view is reused and may hold one
                // from before.
                emptyView.setOnClickListener(null);
                String emptyText = LanguageStrings.localize(LanguageText.app, "这一类暂时没有消息");
                emptyView.setText(emptyText);
                // Visible only when no items have loaded across all pages.
                emptyView.setVisibility(p.items.isEmpty() ? View.VISIBLE : View.GONE);

                String markAllText;
                // The label depends on whether the "all" filter is active.
                if ("all".equals(p.filter)) {
                    markAllText = LanguageStrings.localize(LanguageText.app, "全部已读");
                } else {
                    markAllText = LanguageStrings.localize(LanguageText.app, "本类全部已读");
                }
                markAllButton.setText(markAllText);

                markAllButton.setEnabled(true);
                // Hidden only when no loaded item is unread and no further page is expected, since
                // items on unloaded pages are not counted.
                markAllButton.setVisibility(unread <= 0 && !p.loadingMore ? View.GONE : View.VISIBLE);
                loadMoreButton.setText(LanguageStrings.localize(LanguageText.app, "加载更多消息"));
                loadMoreButton.setEnabled(true);
                // Shown only after a full page.
                loadMoreButton.setVisibility(p.loadingMore ? View.VISIBLE : View.GONE);
                break;
            }

            default:
                final ScheduleCallback outer2 = (ScheduleCallback) owner;
                final PageFragment host = outer2.host;
                int requestId2 = this.requestId;
                // Mode 1 does nothing unless its request is still the current generation.
                if (requestId2 == host.generation) {
                    // The list is redrawn with the host's current filter before any deep link is
                    // opened.
                    host.showNotificationFilter(this.callback, this.loader, host.filter, this.headerLayout, this.itemList, this.markAllButton, this.loadMoreButton, this.emptyView);
                    String payload2 = (String) this.payload;
                    // The deep link is opened only when one was supplied.
                    if (payload2 != null) {
                        outer2.host.openDeepLink(payload2);
                        break;
                    }
                }
                break;
        }
    }
}
