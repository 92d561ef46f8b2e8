/*
 * Turns raw kit records into typed health-data objects and reports query results to a callback.
 * The category-driven converter creates one typed object per HiHealthKitData element, and the
 * private helper copies the common fields and the optional source device into it. The result
 * reporter returns through the callback only for operation type 2.
 */
package com.huawei.hihealth.e;

import android.text.TextUtils;

import com.huawei.hihealth.HiHealthKitData;
import com.huawei.hihealth.c_2;
import com.huawei.hihealth.device.HiHealthDeviceInfo;
import com.huawei.hihealth.error.HiHealthError;
import com.huawei.hihealth.listener.IuniversalCallback;
import com.huawei.hihealthkit.data.HiHealthData;
import com.huawei.hihealthkit.data.HiHealthPointData;
import com.huawei.hihealthkit.data.HiHealthSequenceData;
import com.huawei.hihealthkit.data.HiHealthSessionData;
import com.huawei.hihealthkit.data.HiHealthSetData;
import com.huawei.hihealthkit.data.type.HiHealthDataType;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class a_2 {
    /**
     * For any other operType nothing is called, so the callback receives nothing. A nonzero
     * errorCode always sends a null list, and a successful empty result is replaced by the shared
     * Collections.EMPTY_LIST instead of the caller's list.
     */
    public static void a(int errorCode, int operType, List result, IuniversalCallback callback) {
        if (operType == 2) {
            if (errorCode != 0) {
                result = null;
                callback.a(errorCode, result, HiHealthError.getErrorMessage(errorCode));
            } else if (result.size() == 0) {
                callback.a(errorCode, Collections.EMPTY_LIST, HiHealthError.getErrorMessage(errorCode));
            } else {
                callback.a(errorCode, result, HiHealthError.getErrorMessage(errorCode));
            }
        }
    }

    /**
     * Type, times and value holder are always copied. Device info and update time are copied only
     * when a device unique code is present: an empty or missing code returns early, so the target
     * keeps its default source device and update time.
     */
    private static void a(HiHealthKitData source, HiHealthData target) {
        target.setType(source.getType());
        target.setStartTime(source.getStartTime());
        target.setEndTime(source.getEndTime());
        target.setValueHolder(source.getContentValue());
        // Resolve the source device if present
        String uniqueCode = source.getString("device_uniquecode");
        if (TextUtils.isEmpty(uniqueCode)) {
            return;
        }
        String deviceName = source.getString("device_name");
        String deviceModel = source.getString("device_model");
        HiHealthDeviceInfo deviceInfo = new HiHealthDeviceInfo(uniqueCode, deviceName, deviceModel);
        target.setSourceDevice(deviceInfo);
        // Read only after a device is found, so a record without a unique code never carries an
        // update time even if the source holds one.
        long updateTime = source.getLong("update_time");
        target.setUpdateTime(updateTime);
    }

    /**
     * Appends results to target and never clears it. Elements that are not HiHealthKitData are
     * skipped silently. Category ordinal 0 yields a point object, 1 a set, 2 a session, 3 a
     * sequence; any other ordinal adds nothing. For example, a source of three kit records under
     * ordinal 1 adds three HiHealthSetData objects.
     */
    public static void a(HiHealthDataType.Category category, List source, List target) {
        int size = source.size();
        for (Object obj : source) {
            if (!(obj instanceof HiHealthKitData)) {
                continue;
            }
            HiHealthKitData data = (HiHealthKitData) obj;
            switch (category.ordinal()) {
                case 0:
                    HiHealthPointData pointData = new com.huawei.hihealthkit.data.HiHealthPointData();
                    a(data, pointData);
                    target.add(pointData);
                    break;
                case 1:
                    HiHealthSetData setData = new HiHealthSetData();
                    a(data, setData);
                    target.add(setData);
                    break;
                case 2:
                    HiHealthSessionData sessionData = new HiHealthSessionData();
                    a(data, sessionData);
                    target.add(sessionData);
                    break;
                case 3:
                    HiHealthSequenceData sequenceData = new HiHealthSequenceData();
                    a(data, sequenceData);
                    String sequenceStr;
                    // The sequence payload copied by the helper is passed through c_2.a and the
                    // result written back; if that throws IOException the object is still added,
                    // but with null sequence data.
                    try {
                        sequenceStr = c_2.a(sequenceData.getSequenceData());
                    } catch (IOException e) {
                        sequenceStr = null;
                    }
                    sequenceData.setSequenceData(sequenceStr);
                    target.add(sequenceData);
                    break;
                default:
                    break;
            }
        }
    }
}
