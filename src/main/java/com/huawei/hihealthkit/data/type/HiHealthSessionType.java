/*
 * Holds static sleep session ids: 22100 for core sleep and 22101 to 22107 for its sub-kinds. These
 * are declared out of numeric order, so match ids by constant rather than by position; the
 * constructor passes 0 upward.
 */
package com.huawei.hihealthkit.data.type;

/**
 * 健康运动时长数据类型
 */
public class HiHealthSessionType extends HiHealthDataType {
    public HiHealthSessionType() {
        super(0);
    }

    /**
     * 数据点类型，睡眠数据
     */
    public static final int DATA_SESSION_CORE_SLEEP = 22100;

    public static final int DATA_SESSION_CORE_SLEEP_WAKE = 22104;

    public static final int DATA_SESSION_CORE_SLEEP_SHALLOW = 22101;

    public static final int DATA_SESSION_CORE_SLEEP_DEEP = 22103;

    public static final int DATA_SESSION_CORE_SLEEP_NOON = 22105;

    public static final int DATA_SESSION_CORE_SLEEP_BED = 22106;

    public static final int DATA_SESSION_CORE_SLEEP_DREAM = 22102;

    public static final int DATA_SESSION_CORE_SLEEP_ON = 22107;
}
