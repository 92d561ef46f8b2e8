/*
 * Receives a month-data result and moves its handling onto the UI thread. onResult packs the
 * fragment, root view, day key, account, month, generation, the delivered ResultSink and the run
 * list into a UiTaskRunnable, then posts it with runOnUiThread. No check or state change happens
 * here; every captured value travels unchanged to that task.
 */
package app.ui4;

import android.view.View;

import app.session.Account;
import com.example.relay_apk.ui.ResultCallback2;
import com.example.relay_apk.ui.ResultSink;
import com.example.relay_apk.ui.UiTaskRunnable;

import java.time.YearMonth;
import java.util.ArrayList;

public final class MonthDataCallback implements ResultCallback2
{
    public final HistoryCalendarFragment owner;
    public final View root;
    public final String dayKey;
    public final Account account;
    public final YearMonth month;
    public final long generation;
    public final ArrayList runs;

    public MonthDataCallback(HistoryCalendarFragment f, View b, String dayKey, Account account, YearMonth month, long generation, ArrayList runs)
    {
        this.owner = f;
        this.root = b;
        this.dayKey = dayKey;
        this.account = account;
        this.month = month;
        // Generation captured when the month request started; it is only passed on, never compared
        // here.
        this.generation = generation;
        this.runs = runs;
    }

    @Override public final void onResult(ResultSink view)
    {
        HistoryCalendarFragment f = this.owner;

        View b = this.root;
        String widgetText = this.dayKey;
        Account account = this.account;
        YearMonth ym = this.month;
        long num = this.generation;

        ArrayList cache = this.runs;
        UiTaskRunnable uiTask = new UiTaskRunnable(f, b, widgetText, account, ym, num, view, cache);

        f.runOnUiThread(uiTask);
    }
}
