// Stand-in for Huawei Health Kit's HiHealthKitData: the transport form of a health record between app and Health.
package com.huawei.hihealth;

import android.content.ContentValues;
import java.util.Map;

/**
 * setValue and setDoubleValue share the point_value key; null ContentValues becomes empty, and
 * getLong gives 0 for a missing key.
 */
public class HiHealthKitData {
    private int type;
    private long startTime;
    private long endTime;
    private ContentValues values = new ContentValues();
    private Map map;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public ContentValues getContentValue() { return values; }
    public void setContentValues(ContentValues values) { this.values = values == null ? new ContentValues() : values; }
    public void setMap(Map map) { this.map = map; }
    public Map getMap() { return map; }
    public void setValue(int value) { values.put("point_value", value); }
    public void setDoubleValue(double value) { values.put("point_value", value); }
    public void putString(String key, String value) { values.put(key, value); }
    public String getString(String key) { return values.getAsString(key); }

    public long getLong(String key) {
        Long value = values.getAsLong(key);
        return value == null ? 0L : value;
    }
}
