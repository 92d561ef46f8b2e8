// Stand-in for Huawei Health Kit's Goal: one goal of a period and whether it was achieved.
package com.huawei.hihealth.model;

public class Goal {
    private final boolean achieved;

    public Goal(boolean achieved) {
        this.achieved = achieved;
    }

    public boolean isAchievedFlag() {
        return achieved;
    }
}
