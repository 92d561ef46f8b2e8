/*
 * Holds the goals for one period together with the period's start and end day. Both days and the
 * goal list are stored as given and can be replaced through the setters.
 */
package com.huawei.hihealth.model;

import java.util.List;

public class GoalStatus {
    private List<Goal> goalAchieve;
    private int periodEndDay;
    private int periodStartDay;

    /**
     * No check ties startDay to endDay, and the list reference is kept without copying here.
     */
    public GoalStatus(int startDay, int endDay, List<Goal> goals) {
        periodStartDay = startDay;
        periodEndDay = endDay;
        goalAchieve = goals;
    }

    public final List<Goal> getGoalAchieve() {
        return goalAchieve;
    }

    public final int getPeriodEndDay() {
        return periodEndDay;
    }

    public final int getPeriodStartDay() {
        return periodStartDay;
    }

    public final void setGoalAchieve(List<Goal> goals) {
        goalAchieve = goals;
    }

    public final void setPeriodEndDay(int day) {
        periodEndDay = day;
    }

    public final void setPeriodStartDay(int day) {
        periodStartDay = day;
    }
}
