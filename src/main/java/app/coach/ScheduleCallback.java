package app.coach;

/** Told when scheduling a transport event has failed, or null when it went through. */
public interface ScheduleCallback {
    void onSchedule(Exception error);
}
