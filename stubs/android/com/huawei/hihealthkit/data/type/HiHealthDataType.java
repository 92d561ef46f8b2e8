// Stand-in for Huawei Health Kit's HiHealthDataType: base of the data type id holders and the record categories.
package com.huawei.hihealthkit.data.type;

public class HiHealthDataType {
    public enum Category { POINT, SET, SESSION, SEQUENCE, REALTIME, USERINFO, STATISTICS, SET_STATISTICS }

    protected final int base;

    public HiHealthDataType(int base) {
        this.base = base;
    }
}
