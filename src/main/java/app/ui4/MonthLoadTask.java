/*
 * Handles one page of run records for a calendar month and decides whether to fetch another. It
 * first confirms the request still matches the fragment's root view, day key, account, month and
 * generation, then appends the page's runs to the shared mergedRuns array. Without a next cursor,
 * it merges those runs with the local run list, builds the MonthSchedule, redraws the calendar and
 * sets the empty-month hint. With a cursor, it records the cursor in seenCursors and asks the
 * fragment for the next page, passing the same merged array and set along.
 */
package app.ui4;

import android.view.View;

import app.plan.SyncEvent;
import app.session.Account;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public final class MonthLoadTask implements Runnable
{
    public final SyncEvent event;
    public final View root;
    public final String dayKey;
    public final Account account;
    public final YearMonth month;
    public final long generation;
    public final JSONArray pageRuns;
    public final JSONArray mergedRuns;
    public final String nextCursor;
    public final ArrayList runs;
    public final HashSet seenCursors;

    public MonthLoadTask(
            SyncEvent event, View b, String dayKey, Account account, YearMonth month, long generation, JSONArray pageRuns, JSONArray mergedRuns, String nextCursor, ArrayList runs, HashSet seenCursors
    )
    {
        this.event = event;
        this.root = b;
        this.dayKey = dayKey;
        this.account = account;
        this.month = month;
        this.generation = generation;
        this.pageRuns = pageRuns;
        this.mergedRuns = mergedRuns;
        this.nextCursor = nextCursor;
        this.runs = runs;
        this.seenCursors = seenCursors;
    }

    @Override public final void run()
    {
        SyncEvent syncCtrl = this.event;
        HistoryCalendarFragment ctrl = (HistoryCalendarFragment)syncCtrl.context;

        View b = this.root;
        String dailyCtrl = this.dayKey;
        Account cacheKey = this.account;
        YearMonth obj = this.month;
        long va = this.generation;

        // A response for a replaced view, another account or month, or an older generation is
        // dropped before it touches any shared state.
        if (!ctrl.isStillCurrent(b,dailyCtrl, cacheKey, obj, va))
        {
            return;
        }

        int i = 0;
        JSONArray newJARun = this.mergedRuns;
        // mergedRuns is the same array across pages, so it keeps growing; pages of 50 and 20 runs
        // leave 70 entries before the merge.
        while (i < this.pageRuns.length())
        {
            newJARun.put(this.pageRuns.optJSONObject(i));
            i = i + 1;
        }

        ArrayList uiTaskCtrl = this.runs;
        String newDayKey = this.nextCursor;
        HistoryCalendarFragment newCtrl = (HistoryCalendarFragment)syncCtrl.context;

        if (newDayKey == null)
        {
            // This second check uses the fragment's cache field where the first used the captured
            // account. The month is rebuilt only if that still matches, but the hint below is set
            // either way.
            if (newCtrl.isStillCurrent(b,dailyCtrl, newCtrl.cache, obj, va))
            {
                List mr = RunDataUtils.mergeRunRecords(dailyCtrl, dailyCtrl, uiTaskCtrl, newJARun, true);

                // The schedule is built with the device's default time zone and today's date.
                newCtrl.monthSummary = MonthSchedule.build(obj, ZoneId.systemDefault(), LocalDate.now(), mr);
                newCtrl.renderCalendar(b);
            }
            MonthSchedule ms = newCtrl.monthSummary;
            String msg;

            // The no-records hint shows only when a summary exists and has no days; a null summary
            // clears the hint just as a non-empty one does.
            if (ms != null && ms.days.isEmpty())
            {
                msg = "该月暂无运动记录";
            }
            else
            {
                msg = "";
            }
            HistoryCalendarFragment.setOptionalText(b, msg);
            return;
        }

        // a cursor seen before means the server is paging in a loop
        HashSet seen = this.seenCursors;
        // On a repeated cursor, the pages merged so far are never rendered; only the hint changes.
        if (!seen.add(newDayKey))
        {
            HistoryCalendarFragment.setOptionalText(b, "云端分页异常，显示本机记录；向下刷新重试");
            return;
        }

        ((HistoryCalendarFragment)syncCtrl.context).loadRunsPage(b, dailyCtrl, cacheKey, obj, va, uiTaskCtrl, newJARun, newDayKey, seen);
    }
}
