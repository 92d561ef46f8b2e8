/*
 * Defines one static id, 50001 for real-time heart rate, in a HiHealthDataType subclass built with
 * 0.
 */
package com.huawei.hihealthkit.data.type;

/**
 * 实时数据点类型
 */
public class HiHealthRealTimeType extends HiHealthDataType {
    public HiHealthRealTimeType() {
        super(0);
    }

    /**
     * 数据点类型，实时心率
     */
    public static final int REALTIME_HEARTRATE = 50001;
}
