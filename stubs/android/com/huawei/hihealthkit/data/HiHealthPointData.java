// Stand-in for Huawei Health Kit's HiHealthPointData: a record holding one value, read as int or double.
package com.huawei.hihealthkit.data;

public class HiHealthPointData extends HiHealthData {
    public int getValue() {
        Integer value = getValueHolder().getAsInteger("point_value");
        return value == null ? 0 : value;
    }

    public double getDoubleValue() {
        Double value = getValueHolder().getAsDouble("point_value");
        return value == null ? 0.0 : value;
    }
}
