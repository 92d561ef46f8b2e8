/*
 * Builds a month view from route records. Records are grouped by local calendar day, each day
 * becomes a DaySummary, and month-wide counts, running distance and a streak are derived from
 * those summaries. Each record's steps field is read as epoch milliseconds and converted in the
 * given zone, so one record can land on different days in different zones. The constructor only
 * wraps the map and list it receives in read-only views.
 */
package app.ui4;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.journey.ValueMapper;
import app.workout.ActivityTypes;
import app.util.PointComparator;

public final class MonthSchedule {
    public final YearMonth month;
    public final Map daysByDate;
    public final List days;
    public final int plannedDayCount;
    public final double totalKm;
    public final int streakDays;

    public MonthSchedule(YearMonth yearMonth, LinkedHashMap map, ArrayList list, int plannedDayCount, double totalKm, int streakDays) {
        this.month = yearMonth;
        this.daysByDate = Collections.unmodifiableMap(map);
        this.days = Collections.unmodifiableList(list);
        this.plannedDayCount = plannedDayCount;
        this.totalKm = totalKm;
        this.streakDays = streakDays;
    }

    public static MonthSchedule build(YearMonth yearMonth, ZoneId zoneId, LocalDate today, List records) {
        LinkedHashMap recordsByDay = new LinkedHashMap();
        ArrayList monthRecords = new ArrayList();
        if (records != null) {
            for (RouteRecord record : (List<RouteRecord>) records) {
                if (record != null) {
                    long time = record.steps;
                    // Records are dropped when they are null, have a timestamp of zero or less, or
                    // fall outside the requested month.
                    if (time > 0) {
                        LocalDate date = Instant.ofEpochMilli(time).atZone(zoneId).toLocalDate();
                        if (yearMonth.equals(YearMonth.from(date))) {
                            ((List) recordsByDay.computeIfAbsent(date.getDayOfMonth(), new ValueMapper(15))).add(record);
                            monthRecords.add(record);
                        }
                    }
                }
            }
        }
        // Only the flat month list is sorted, with PointComparator(7). Each per-day list keeps
        // input order.
        monthRecords.sort(new PointComparator(7));
        LinkedHashMap summaries = new LinkedHashMap();
        int plannedDays = 0;
        double runKm = 0.0d;
        for (Map.Entry entry : (Set<Map.Entry>) recordsByDay.entrySet()) {
            List<RouteRecord> dayRecords = (List) entry.getValue();
            DaySummary daySummary = new DaySummary(dayRecords);
            summaries.put((Integer) entry.getKey(), daySummary);
            if (daySummary.hasPlanned) {
                plannedDays++;
            }
            // Unlike DaySummary.totalKm, runKm adds only sessions with a running label and a
            // non-null weightKg.
            for (RouteRecord route : (List<RouteRecord>) daySummary.sessions) {
                if (ActivityTypes.isRunningType(route.label) && route.weightKg != null) {
                    runKm += route.weightKg / 1000.0;
                }
            }
        }
        // Streak counts back from today, or from the last day of a past month.
        int dayOfMonth = yearMonth.equals(YearMonth.from(today)) ? today.getDayOfMonth() : yearMonth.isBefore(YearMonth.from(today)) ? yearMonth.lengthOfMonth() : 0;
        int streakDays = 0;
        // Walks down from the start day and stops at the first day without a running session.
        // Example: today is the 15th, with runs on the 15th, 14th and 13th but not the 12th, which
        // gives 3. A month after today's starts at 0, so its streak is 0.
        for (int day = dayOfMonth; day >= 1; day--) {
            DaySummary summary = (DaySummary) summaries.get(day);
            if (summary == null || !summary.hasPlanned) {
                break;
            }
            streakDays++;
        }
        return new MonthSchedule(yearMonth, summaries, monthRecords, plannedDays, runKm, streakDays);
    }

}
