/*
 * Copies a freshly built week of plan data into a CoachPlanFragment when run, but only if its
 * requestId still equals the fragment's requestSeq. It replaces the session list, the seven-day
 * arrays and the plan fields. It then checks pending local booking records in the fragment's
 * PlanStore against the refreshed bookings and clears those whose action is confirmed or whose
 * revision differs. Finally it switches on live mode and, once, opens the detail of the session
 * matching the fragment's sessionId.
 */
package app.ui4;

import app.ble.PlanStore;
import app.plan.BookingRecord;
import app.plan.PendingCoachChat;
import app.plan.PlanFingerprint;
import app.plan.PlanSession;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public final class ScheduleUpdateTask implements Runnable {
    public final CoachPlanFragment owner;
    public final long requestId;
    public final ArrayList<PlanSession> courses;
    public final String[] dayLabels;
    public final String[] dayTimes;
    public final String[] dayPlaces;
    public final String[] dayNotes;
    public final LocalDate[] dayDates;
    public final PlanSession selectedCourse;
    public final boolean hasChanges;
    public final boolean forced;
    public final PlanFingerprint settings;
    public final String scheduleKey;
    public final List<PlanSession> bookings;

    public ScheduleUpdateTask(CoachPlanFragment owner, long requestId, ArrayList<PlanSession> courses, String[] dayLabels, String[] dayTimes, String[] dayPlaces, String[] dayNotes, LocalDate[] dayDates, PlanSession selectedCourse, boolean hasChanges, boolean forced, PlanFingerprint settings, String scheduleKey, List<PlanSession> bookings) {
        this.owner = owner;
        this.requestId = requestId;
        this.courses = courses;
        this.dayLabels = dayLabels;
        this.dayTimes = dayTimes;
        this.dayPlaces = dayPlaces;
        this.dayNotes = dayNotes;
        this.dayDates = dayDates;
        this.selectedCourse = selectedCourse;
        this.hasChanges = hasChanges;
        this.forced = forced;
        this.settings = settings;
        this.scheduleKey = scheduleKey;
        this.bookings = bookings;
    }

    @Override
    public final void run() {
        CoachPlanFragment fragment = this.owner;
        long id = this.requestId;
        ArrayList<PlanSession> next = this.courses;
        String[] names = this.dayLabels;
        String[] types = this.dayTimes;
        String[] places = this.dayPlaces;
        String[] statuses = this.dayNotes;
        LocalDate[] dates = this.dayDates;
        PlanSession nextNext = this.selectedCourse;
        boolean updated = this.hasChanges;
        boolean forceRefresh = this.forced;
        PlanFingerprint reminder = this.settings;
        String nextCall = this.scheduleKey;
        List<PlanSession> refreshedBookings = this.bookings;
        // Any mismatch with requestSeq discards the whole result, and no fragment field changes.
        if (id != fragment.requestSeq) return;

        // The session list is replaced, not merged.
        fragment.weekSessions.clear();
        fragment.weekSessions.addAll(next);
        fragment.updateWeekTitle(next);
        // Exactly seven entries are copied from each array, so every source and live array needs
        // at least seven elements. The mapping goes by position: dayTimes into liveTypes,
        // dayPlaces into liveSubtitles and dayNotes into liveStatuses.
        System.arraycopy(names, 0, fragment.liveDayNames, 0, 7);
        System.arraycopy(types, 0, fragment.liveTypes, 0, 7);
        System.arraycopy(places, 0, fragment.liveSubtitles, 0, 7);
        System.arraycopy(statuses, 0, fragment.liveStatuses, 0, 7);
        System.arraycopy(dates, 0, fragment.liveDates, 0, 7);
        fragment.currentSession = nextNext;
        // planReady and the reminder sync both depend on hasChanges or forced. When both are
        // false, planReady becomes false and syncReminder is not called.
        fragment.planReady = updated || forceRefresh;
        fragment.pendingDecision = reminder;
        fragment.serverPainNote = nextCall;
        if (updated || forceRefresh) {
            fragment.syncReminder(fragment.accountId, nextNext);
        }
        if (fragment.actionSubmitter != null) {
            for (PlanSession refreshedBooking : refreshedBookings) {
                PendingCoachChat submitter = fragment.actionSubmitter;
                if (refreshedBooking == null) continue;
                // Locking the submitter's contextJson keeps each record's load and clear together
                // against other code locking the same object. A continue leaves the block and
                // releases the lock.
                synchronized (submitter.contextJson) {
                    BookingRecord record = ((PlanStore) submitter.epoch)
                            .load(refreshedBooking.planId);
                    if (record == null) continue;
                    // Confirmed means local action 1 with "accepted", or action 2 with "skipped", at
                    // the same revision.
                    boolean confirmedRefresh = (record.action == 1
                            && "accepted".equals(refreshedBooking.status)
                            && record.expectedRevision == refreshedBooking.revision)
                            || (record.action == 2
                            && "skipped".equals(refreshedBooking.status)
                            && record.expectedRevision == refreshedBooking.revision);
                    // rescheduleCaughtUp already requires differing revisions, so dayChanged is
                    // true whenever it is. Its only separate effect is inside stopCaughtUp.
                    boolean rescheduleCaughtUp = record.action == 3
                            && record.scheduledDate != null
                            && record.scheduledDate.equals(refreshedBooking.planDate)
                            && record.expectedRevision != refreshedBooking.revision;
                    // Example: a record with action 1 and expectedRevision 5, against a booking
                    // with status "accepted" and revision 5, is confirmed and cleared. The same
                    // record against revision 6 is cleared through dayChanged. Against status
                    // "pending", revision 5 and record state 0, the record is kept.
                    boolean dayChanged = record.expectedRevision != refreshedBooking.revision;
                    // With matching revisions, a record whose receipt is stored (state 2) is still
                    // cleared when it is not confirmed.
                    boolean stopCaughtUp = record.state == 2 && !confirmedRefresh && !rescheduleCaughtUp;
                    // 本地记录已与服务端一致或版本已变化时清除
                    if (confirmedRefresh || dayChanged || stopCaughtUp)
                        ((PlanStore) submitter.epoch)
                                .clear(record.sessionId, record.clientActionId);
                }
            }
        }
        // Live mode is switched on before the focus lookup, so it stays on even when the banner
        // path returns.
        fragment.liveMode = true;
        fragment.toggleLiveView(true);
        // focusedCourseShown is set only after a match is found. A miss leaves it false, so the
        // next applied result searches again.
        if (fragment.sessionId != null && !fragment.focusedCourseShown) {
            PlanSession selected = null;
            // The first session whose planId equals sessionId is used.
            for (PlanSession candidate : next) {
                if (fragment.sessionId.equals(candidate.planId)) {
                    selected = candidate;
                    break;
                }
            }
            // 所选课程不在本周课表中时不做替代，提示用户重新选择。
            if (selected == null) {
                fragment.setBannerMessage(
                        "所选课程不在当前课表，请刷新后重新选择", true);
                return;
            }
            fragment.focusedCourseShown = true;
            fragment.showSessionDetail(selected);
        }
    }
}
