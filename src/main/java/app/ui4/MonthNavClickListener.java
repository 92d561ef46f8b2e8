/*
 * Moves the history calendar one month back (direction 0) or forward (any other value) and redraws
 * it. A move never lands after the current month in the device's time zone.
 */
package app.ui4;

import android.view.View;

import java.time.YearMonth;
import java.time.ZoneId;

public final class MonthNavClickListener implements View.OnClickListener {
    public final int direction;
    public final HistoryCalendarFragment fragment;

    public MonthNavClickListener(HistoryCalendarFragment fragment, int direction) {
        this.direction = direction;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (direction) {
            case 0:
                if (fragment.displayedMonth != null) {
                    YearMonth previousMonth = fragment.displayedMonth.minusMonths(1);
                    // The earlier month is accepted only if it is not after the current month;
                    // otherwise nothing changes.
                    if (!previousMonth.isAfter(YearMonth.now(ZoneId.systemDefault()))) {
                        fragment.displayedMonth = previousMonth;
                        fragment.refreshCalendar();
                        break;
                    }
                }
                break;
            default:
                // A forward move needs the displayed month to be before now. From the month before
                // now, the next month equals now and is accepted; when the current month is shown,
                // the click does nothing.
                if (fragment.displayedMonth != null && fragment.displayedMonth.isBefore(YearMonth.now(ZoneId.systemDefault()))) {
                    YearMonth nextMonth = fragment.displayedMonth.plusMonths(1);
                    if (!nextMonth.isAfter(YearMonth.now(ZoneId.systemDefault()))) {
                        fragment.displayedMonth = nextMonth;
                        fragment.refreshCalendar();
                        break;
                    }
                }
                break;
        }
    }
}
