/*
 * Builds a lookup table from DayOfWeek ordinal to a fixed case number, Monday as 1 through
 * Saturday as 6. A switch can then branch on these numbers whatever order the enum constants are
 * declared in.
 */
package app.ui4;

import java.time.DayOfWeek;

/** Maps each DayOfWeek ordinal to the case index used when switching over days. */
public abstract class DayOfWeekOrdinals {
    /**
     * The array is sized to the enum's constant count. SUNDAY is never assigned, so its slot stays
     * 0 and matches no numbered case.
     */
    public static final int[] $SwitchMap$java$time$DayOfWeek = new int[DayOfWeek.values().length];

    static {
        // Each assignment has its own try, so a NoSuchFieldError for one constant still lets the
        // remaining entries be filled.
        try {
            $SwitchMap$java$time$DayOfWeek[DayOfWeek.MONDAY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$time$DayOfWeek[DayOfWeek.TUESDAY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$time$DayOfWeek[DayOfWeek.WEDNESDAY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$time$DayOfWeek[DayOfWeek.THURSDAY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$time$DayOfWeek[DayOfWeek.FRIDAY.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$java$time$DayOfWeek[DayOfWeek.SATURDAY.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
