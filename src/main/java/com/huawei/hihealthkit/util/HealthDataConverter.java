/*
 * Converts HiHealthData into HiHealthKitData. It first copies the shared fields and source-device
 * fields, then the value, chosen by the category's ordinal. It also measures how many bytes a list
 * takes when written to a Parcel, to test it against a 512 KiB limit.
 */
package com.huawei.hihealthkit.util;

import android.os.Parcel;

import com.huawei.hihealth.HiHealthKitData;
import com.huawei.hihealth.device.HiHealthDeviceInfo;
import com.huawei.hihealthkit.data.HiHealthData;
import com.huawei.hihealthkit.data.HiHealthPointData;
import com.huawei.hihealthkit.data.HiHealthSetData;
import com.huawei.hihealthkit.data.type.HiHealthDataType;
import com.huawei.hihealthkit.data.type.HiHealthPointType;

import java.util.List;

public final class HealthDataConverter {

    public static HiHealthKitData toKitData(HiHealthData healthData, HiHealthDataType.Category category) {
        HiHealthKitData kitData = new HiHealthKitData();
        kitData.setContentValues(healthData.getValueHolder());
        kitData.setStartTime(healthData.getStartTime());
        kitData.setEndTime(healthData.getEndTime());
        kitData.setType(healthData.getType());
        kitData.putString("metadata", healthData.getMetaData());
        // Without a source device the three device keys are never written, so readers must handle
        // their absence.
        HiHealthDeviceInfo deviceInfo = healthData.getSourceDevice();
        if (deviceInfo != null) {
            kitData.putString("device_uniquecode", deviceInfo.getDeviceUniqueCode());
            kitData.putString("device_name", deviceInfo.getDeviceName());
            kitData.putString("device_model", deviceInfo.getDeviceModel());
        }

        try {
            // The branch depends on the enum's declaration position, not its name, so reordering
            // Category constants changes the mapping. Ordinals 0 and 4 copy a point value, 1, 3
            // and 7 copy a map, and any other ordinal copies only the shared fields.
            switch (category.ordinal()) {
                // Categories carrying a single point value
                case 0:
                case 4:
                    HiHealthPointData point = (HiHealthPointData) healthData;
                    // The data type decides whether the double or the plain value is copied, and
                    // the other one is left unset.
                    if (HiHealthPointType.isGetDoubleValueType(point.getType())) {
                        kitData.setDoubleValue(point.getDoubleValue());
                        break;
                    } else {
                        kitData.setValue(point.getValue());
                        break;
                    }
                // Categories carrying a map of values
                case 1:
                case 3:
                case 7:
                    HiHealthSetData set = (HiHealthSetData) healthData;
                    kitData.setMap(set.getMap());
            }
        } catch (ClassCastException e) {
            // do nothing
        }
        return kitData;
    }

    /**
     * Writes the list into a pooled Parcel and reads its data size. Recycle returns the Parcel to
     * the pool, so it must not be touched afterwards. Elements that writeList cannot handle make
     * it throw.
     */
    public static int getListByteSize(List<?> list) {
        Parcel p = Parcel.obtain();
        p.writeList(list);
        int size = p.dataSize();
        p.recycle();
        return size;
    }

    public static boolean isListTooLarge(List<?> list) {
        int size = getListByteSize(list);
        int length = list.size();
        // The limit is 512 * 1024 = 524288 bytes and is inclusive, so a list whose parcel takes
        // exactly 524288 bytes counts as too large.
        return size >= 512 * 1024;
    }

}
