/*
 * Set-type health data that pairs the common type and time fields with a map of Integer keys to
 * Double values. The map is stored by reference and may be null.
 */
package com.huawei.hihealthkit.data;

import java.util.Map;

public class HiHealthSetData extends HiHealthData {
    private Map<Integer, Double> mMap;

    public HiHealthSetData() {
        // Defaults are type 0, a null map and zero start and end times.
        this(0, null, 0L, 0L);
    }

    public HiHealthSetData(int type, long startTime, long endTime) {
        this(type, null, startTime, endTime);
    }

    public HiHealthSetData(int type, Map map, long startTime, long endTime) {
        setType(type);
        mMap = map;
        setStartTime(startTime);
        setEndTime(endTime);
    }

    public final Map getMap() {
        return mMap;
    }

    public final void setMap(Map map) {
        mMap = map;
    }
}
