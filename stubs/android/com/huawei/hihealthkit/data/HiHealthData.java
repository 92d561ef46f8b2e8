// Stand-in for Huawei Health Kit's HiHealthData: one health record with its type, time span, values and source.
package com.huawei.hihealthkit.data;

import android.content.ContentValues;
import com.huawei.hihealth.device.HiHealthDeviceInfo;

/**
 * Plain fields with getters and setters; setValueHolder stores null as given, unlike
 * HiHealthKitData.setContentValues.
 */
public class HiHealthData {
    private int type;
    private long startTime;
    private long endTime;
    private long updateTime;
    private ContentValues valueHolder = new ContentValues();
    private HiHealthDeviceInfo sourceDevice;
    private String metaData;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public long getUpdateTime() { return updateTime; }
    public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
    public ContentValues getValueHolder() { return valueHolder; }
    public void setValueHolder(ContentValues values) { this.valueHolder = values; }
    public HiHealthDeviceInfo getSourceDevice() { return sourceDevice; }
    public void setSourceDevice(HiHealthDeviceInfo device) { this.sourceDevice = device; }
    public String getMetaData() { return metaData; }
    public void setMetaData(String metaData) { this.metaData = metaData; }
}
