package app.plan;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A checked training calendar: from startDate for days days in timezone, its sessions (slots) and
 * the memory hints shown with it. strokeColor is the session list under the name the schedule
 * reminder reads it by.
 */
public final class CalendarItemStyle {
    public final Object startDate;
    public final int days;
    public final Object timezone;
    public final String memoryStatus;
    public final Object slots;
    public final Object strokeColor;
    public final List<String> hints;

    public CalendarItemStyle(LocalDate startDate, int days, String timezone, String memoryStatus,
                             List<WorkoutSlot> slots, List<String> hints) {
        this.startDate = startDate;
        this.days = days;
        this.timezone = timezone;
        this.memoryStatus = memoryStatus;
        this.slots = Collections.unmodifiableList(new ArrayList<>(slots));
        this.strokeColor = this.slots;
        this.hints = Collections.unmodifiableList(new ArrayList<>(hints));
    }

    /** The same calendar with only the sessions of sportType, from fromDate on when it is given. */
    @SuppressWarnings("unchecked")
    public CalendarItemStyle filterByType(String sportType, LocalDate fromDate) {
        List<WorkoutSlot> kept = new ArrayList<>();
        for (WorkoutSlot slot : (List<WorkoutSlot>) slots) {
            if (sportType.equals(slot.note) && (fromDate == null || !slot.day.isBefore(fromDate))) kept.add(slot);
        }
        return new CalendarItemStyle((LocalDate) startDate, days, (String) timezone, memoryStatus, kept, hints);
    }
}
