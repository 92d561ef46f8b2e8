package app.sport;

import app.workout.ActivityTypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The sports a run upload may carry, and how each is named and measured. */
public final class SportTypes {
    private SportTypes() {}

    public static final List<String> supported = ActivityTypes.supportedTypes;

    /** Sports on foot report a pace; riding and rowing report speed or split instead. */
    private static final List<String> PACED = Collections.unmodifiableList(Arrays.asList(
            "running", "trail_running", "hiking", "mountaineering", "citywalk"));

    public static boolean hasPace(String sportType) {
        return sportType != null && PACED.contains(sportType);
    }

    public static String displayName(String sportType) {
        return ActivityTypes.localizedNameZh(sportType);
    }
}
