/*
 * Runs one of four UI-thread continuations, chosen by kind from the constructor used. Each branch
 * does nothing unless its request is still current, though a stale bitmap is recycled. Kind 0
 * finds the user's latest usable run record and opens the invite poster for it. Kind 1 shows a
 * loaded full-size photo in the gallery dialog. Kind 2 gathers local run pages for a calendar
 * month, renders the month and then starts the cloud load. The remaining kinds show the selected
 * route on the sport home map.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.widget.RouteMapView;

import app.achievements.AppSupport;
import app.codec.PhotoInfo;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.route.Route;
import app.route.RouteUtils;
import app.session.Account;
import app.ui4.HistoryCalendarFragment;
import app.ui4.MonthSchedule;
import app.ui4.RouteRecord;
import app.ui4.RunDataUtils;
import app.ui4.SportHomeFragment;

import androidx.appcompat.app.AlertDialog;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public final class UiTaskRunnable implements Runnable {
    // Selects which of the constructors built this task and so which branch of run() applies.
    public final int kind;

    /**
     * owner and the generic fields below are reused across kinds. Each constructor stores its own
     * argument types in them, and the matching branch of run() casts them back, so the stored
     * types must agree with kind.
     */
    public final Object owner;

    public final long time;

    public final Object user;

    public final Object data;

    public final Object flags;

    public final Object list;

    public final Object extra;

    public final Object view;

    /**
     * data[0] counts the loads still pending; only the task that brings it to zero or below does
     * the work. flags[0] and flags[1] choose the merge inputs and the message shown, and extra[0]
     * is the JSONArray passed to the merge.
     */
    public UiTaskRunnable(InviteActivity owner, long time, Account user, int[] data, boolean[] flags, ArrayList list, JSONArray[] extra, TextView view) {
        kind = 0;
        this.owner = owner;
        this.time = time;
        this.user = user;
        this.data = data;
        this.flags = flags;
        this.list = list;
        this.extra = extra;
        this.view = view;
    }

    /**
     * flags is a one-slot holder: the loaded bitmap is written into its first slot when it is
     * shown.
     */
    public UiTaskRunnable(RunPhotoGalleryActivity owner, long time, AlertDialog user, Bitmap data, TextView view, Bitmap[] flags, ImageView list, PhotoInfo extra) {
        kind = 1;
        this.owner = owner;
        this.time = time;
        this.user = user;
        this.data = data;
        this.view = view;
        this.flags = flags;
        this.list = list;
        this.extra = extra;
    }

    /**
     * view holds the ResultSink for one page of local runs, and list collects the runs across
     * pages.
     */
    public UiTaskRunnable(HistoryCalendarFragment owner, View data, String flags, Account user, YearMonth extra, long time, ResultSink view, ArrayList list) {
        kind = 2;
        this.owner = owner;
        this.data = data;
        this.flags = flags;
        this.user = user;
        this.extra = extra;
        this.time = time;
        this.view = view;
        this.list = list;
    }

    /**
     * user is the route key that was requested, and data is the argument used to look up the route
     * selected now. flags is the loaded Route, which may be null.
     */
    public UiTaskRunnable(SportHomeFragment owner, long time, String user, String data, Route flags, RouteMapView list, TextView view, TextView extra) {
        kind = 3;
        this.owner = owner;
        this.time = time;
        this.user = user;
        this.data = data;
        this.flags = flags;
        this.list = list;
        this.view = view;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                InviteActivity owner = (InviteActivity) this.owner;

                long time = this.time;

                Account user = (Account) this.user;

                int[] data = (int[]) this.data;

                boolean[] flags = (boolean[]) this.flags;

                ArrayList list = (ArrayList) this.list;

                JSONArray[] extra = (JSONArray[]) this.extra;

                TextView view = (TextView) this.view;
                int none = InviteActivity.NONE;
                // Results for an invite request that is no longer current are ignored, and the
                // counter is left unchanged.
                if (owner.isInviteRequestCurrent(time, user)) {
                    // The decrement comes first. With two loads pending, the first task takes the
                    // count to 1 and stops; the second takes it to 0 and continues.
                    if (--data[0] <= 0) {
                        // The pending runnable is removed and the poster button re-enabled only
                        // after every load has reported.
                        owner.handler.removeCallbacks(owner.pendingRunnable);
                        owner.awaitingResult = false;
                        owner.findViewById(R.id.run_invite_poster_button).setEnabled(true);
                        // The second key is the user key only when both flags are true, otherwise
                        // null. flags[1] is also passed to the merge on its own.
                        List<RouteRecord> records = RunDataUtils.mergeRunRecords(AppSupport.userKey(user.userId), flags[1] && flags[0] ? AppSupport.userKey(user.userId) : null, list, extra[0], flags[1]);
                        RouteRecord record = null;
                        for (RouteRecord candidate : records) {
                            // Takes the first merged record whose name is this user's key and
                            // whose operation is neither server_deleted nor delete_pending. Which
                            // record is first follows the order mergeRunRecords returns.
                            if (AppSupport.userKey(user.userId).equals(candidate.name) && !"server_deleted".equals(candidate.operationKey) && !"delete_pending".equals(candidate.operationKey)) {
                                record = candidate;
                                break;
                            }
                        }
                        if (record == null) {
                            // With both flags true, the text asks the user to save a run before
                            // making the poster. Otherwise it says the records could not be
                            // confirmed and asks them to retry. Both texts offer sharing the
                            // invite text instead.
                            view.setText(flags[0] && flags[1] ? LanguageStrings.localize(LanguageText.app, "先保存一条运动记录，再制作带等级和邀请码的海报。也可直接分享邀请文案。") : LanguageStrings.localize(LanguageText.app, "运动记录暂时无法确认，请重试；也可直接分享邀请文案。"));
                            return;
                        }
                        view.setText(LanguageStrings.localize(LanguageText.app, "使用最近可用的运动制作邀请海报"));
                        // Records with a positive start open SaveRunActivity in history view,
                        // keyed by startTime and owner namespace. Others open RunDetailActivity
                        // keyed by endTime.
                        Intent intent = record.hasPositiveStart() ? (new Intent(owner, SaveRunActivity.class)).putExtra("local_run_id", record.startTime).putExtra("local_owner_namespace", AppSupport.userKey(user.userId)).putExtra("history_view", true) : (new Intent(owner, RunDetailActivity.class)).putExtra("run_id", record.endTime);
                        // Both targets receive the same extras asking to open the invite poster
                        // for this user's key.
                        intent.putExtra("invite_open_poster", true).putExtra("invite_poster_owner", AppSupport.userKey(user.userId));
                        owner.startActivity(intent);
                        return;
                    }
                }
                return;
            case 1:
                RunPhotoGalleryActivity photoGalleryActivity = (RunPhotoGalleryActivity) this.owner;

                long time2 = this.time;

                AlertDialog dialog = (AlertDialog) this.user;

                Bitmap bitmap = (Bitmap) this.data;

                TextView statusView = (TextView) this.view;

                Bitmap[] currentHolder = (Bitmap[]) this.flags;

                ImageView target = (ImageView) this.list;

                PhotoInfo info = (PhotoInfo) this.extra;
                // The photo is applied only if four things hold: this load's sequence still equals
                // cancelSeq, the session is valid, the same progress dialog is stored, and it is
                // still showing.
                if (time2 == photoGalleryActivity.cancelSeq && photoGalleryActivity.isSessionValid() && photoGalleryActivity.progressDialog == dialog && dialog.isShowing()) {
                    if (bitmap == null) {
                        statusView.setText(LanguageStrings.localize(LanguageText.app, "照片不可读取"));
                        // -1 is AlertDialog.BUTTON_POSITIVE, so without a bitmap the confirm
                        // button is disabled.
                        dialog.getButton(-1).setEnabled(false);
                    } else {
                        currentHolder[0] = bitmap;
                        target.setImageBitmap(bitmap);
                        // The content description says whether the photo was taken with a
                        // location.
                        target.setContentDescription(LanguageStrings.localize(LanguageText.app, "运动照片原图，") + (info.hasLocation() ? LanguageStrings.localize(LanguageText.app, "拍摄时有定位") : LanguageStrings.localize(LanguageText.app, "拍摄时无定位")));
                    }
                    return;
                }
                // A stale bitmap is recycled here, since no view received it.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            case 2:
                HistoryCalendarFragment historyCalendarFragment = (HistoryCalendarFragment) this.owner;

                View root = (View) this.data;

                String target2 = (String) this.flags;

                Account user2 = (Account) this.user;

                YearMonth month = (YearMonth) this.extra;

                long time3 = this.time;
                // A page result is used only while the fragment still has the same root, target,
                // Account, month and sequence.
                if (historyCalendarFragment.isMonthRequestCurrent(root, target2, user2, month, time3)) {
                    ResultSink result = (ResultSink) this.view;
                    if (result.error != null) {
                        HistoryCalendarFragment.setOptionalText(root, "本机记录暂不可用，向下刷新重试");
                    } else {
                        ArrayList localSnapshot = (ArrayList) this.list;
                        // Pages are appended to the same list that is passed to the next page
                        // load, so the snapshot grows page by page.
                        localSnapshot.addAll(result.pageRuns);
                        if (result.hasMore) {
                            Long localOffset = result.nextOffset;
                            Long pageSize = result.pageSize;
                            // Paging continues at nextOffset with pageSize. If either value is
                            // missing, it stops and shows a paging error hint.
                            if (localOffset != null && pageSize != null) {
                                historyCalendarFragment.loadRunsForMonth(root, target2, user2, month, time3, localSnapshot, localOffset, pageSize);
                            } else {
                                HistoryCalendarFragment.setOptionalText(root, "本机记录分页异常，向下刷新重试");
                            }
                        } else {
                            // On the last page, trailingRuns are added as well before merging.
                            localSnapshot.addAll(result.trailingRuns);
                            JSONArray map = new JSONArray();
                            // This second check passes the fragment's cache field in place of
                            // user2 before the month is rendered.
                            if (historyCalendarFragment.isMonthRequestCurrent(root, target2, historyCalendarFragment.cache, month, time3)) {
                                // Only local runs are merged here: there is no second key, the
                                // JSONArray is empty and the flag is false.
                                List<RouteRecord> records = RunDataUtils.mergeRunRecords(target2, null, localSnapshot, map, false);
                                // The month is built with the system default time zone and today's
                                // date.
                                historyCalendarFragment.monthSummary = MonthSchedule.build(month, ZoneId.systemDefault(), LocalDate.now(), records);
                                historyCalendarFragment.renderCalendar(root);
                            }
                            // Without an Account, the hint is cleared, or shows the
                            // no-records-this-month text when a schedule exists with no days. For
                            // example, a null schedule gives "". With an Account, the cloud load
                            // starts from an empty JSONArray, a null cursor and an empty set,
                            // carrying the local snapshot.
                            if (user2 == null) {
                                MonthSchedule schedule = historyCalendarFragment.monthSummary;
                                HistoryCalendarFragment.setOptionalText(root, schedule == null || !schedule.days.isEmpty() ? "" : "该月暂无运动记录");
                            } else {
                                HistoryCalendarFragment.setOptionalText(root, "正在更新云端记录…");
                                historyCalendarFragment.loadRunsPage(root, target2, user2, month, time3, localSnapshot, new JSONArray(), null, new HashSet<>());
                            }
                        }
                    }
                }
                return;
            default:
                SportHomeFragment sportHomeFragment = (SportHomeFragment) this.owner;

                long time4 = this.time;
                // Only the load whose sequence matches routeGen is applied, and currentRouteKey is
                // cleared when it arrives.
                if (time4 == sportHomeFragment.routeGen) {
                    sportHomeFragment.currentRouteKey = null;

                    String key = (String) this.user;

                    // A newer route selection replaced this one while it was loading.
                    if (!key.equals(RouteUtils.getSelectedRoute(sportHomeFragment.O(), (String) this.data))) {
                        // Loads again for the route that is selected now, instead of showing this
                        // stale one.
                        sportHomeFragment.loadRouteMap();
                    } else {

                        RouteMapView map2 = (RouteMapView) this.list;

                        TextView statusView2 = (TextView) this.view;

                        TextView nameView = (TextView) this.extra;

                        Route route = (Route) this.flags;
                        // With no route, the waypoints are cleared and the map is hidden. The
                        // status shows the missing-route text under the plain label.
                        if (route == null) {
                            sportHomeFragment.previousRouteKey = null;
                            map2.setWaypoints(Collections.emptyList());
                            map2.setVisibility(View.GONE);
                            statusView2.setVisibility(View.VISIBLE);
                            nameView.setText(sportHomeFragment.q(R.string.sport_route_label));
                            statusView2.setText(sportHomeFragment.q(R.string.sport_route_missing));
                        } else {
                            map2.setRouteTrack(route);
                            // previousRouteKey is set only after a route is drawn; it is reset to
                            // null when none was found.
                            sportHomeFragment.previousRouteKey = key;
                            map2.setContentDescription(sportHomeFragment.r(R.string.route_map_desc, new Object[] { route.name }));
                            map2.setVisibility(View.VISIBLE);
                            statusView2.setVisibility(View.GONE);
                            // The length is divided by 1000, so a computeLength of 5230.0 is
                            // passed as 5.23. Locale.CHINA fixes the number format.
                            nameView.setText(String.format(Locale.CHINA, sportHomeFragment.q(R.string.sport_route_length), new Object[] { route.name, Double.valueOf(route.computeLength() / 1000.0D) }));
                        }
                    }
                }
                return;
        }
    }
}
