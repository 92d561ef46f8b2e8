package com.example.relay_apk.ui;

import android.app.Dialog;

import app.session.Account;
import app.ui4.HistoryCalendarFragment;

import java.time.YearMonth;

/**
 * The "add another run" card of the history calendar's day sheet: closes the sheet and, while the
 * calendar still shows the same owner, account and month, opens the add-workout dialog for the day.
 */
public final class AddActivityListener implements Runnable {
    public final HistoryCalendarFragment fragment;
    public final Dialog sheet;
    public final long generation;
    public final Account account;
    public final String owner;
    public final YearMonth month;
    public final int day;

    public AddActivityListener(HistoryCalendarFragment fragment, Dialog sheet, long generation, Account account,
                               String owner, YearMonth month, int day) {
        this.fragment = fragment;
        this.sheet = sheet;
        this.generation = generation;
        this.account = account;
        this.owner = owner;
        this.month = month;
        this.day = day;
    }

    @Override
    public void run() {
        sheet.dismiss();
        if (fragment.isStillCurrent(fragment.rootView, owner, account, month, generation)) {
            fragment.showAddWorkoutDialog(month, day);
        }
    }
}
