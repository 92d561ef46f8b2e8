/*
 * Checks API inputs, reports rejected cases to the caller's ResultCallback with error code 2, and
 * also returns a boolean. It also restricts user-info requests to a fixed set of field names.
 */
package com.huawei.hihealthkit.util;

import com.huawei.hihealth.error.HiHealthError;
import com.huawei.hihealth.listener.ResultCallback;
import com.huawei.hihealthkit.data.HiHealthData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ParamChecker {
    /**
     * Filled by the static block at the end of the class.
     */
    private static final Set<String> ALLOWED_USER_INFO_FIELDS = new HashSet();

    /**
     * Stops at the first null and calls onResult once. An empty params array returns false with no
     * callback. True here means rejected, which is the reverse of checkTimeRange.
     */
    public static boolean rejectNullParams(ResultCallback resultCallback, Object... params) {
        boolean reject = false;
        int length = params.length;
        for (int i = 0; i < length; i++) {
            if (params[i] == null) {
                reject = true;
                break;
            }
        }
        if (reject) {
            resultCallback.onResult(2, HiHealthError.getErrorMessage(2));
        }
        return reject;
    }

    public static boolean checkTimeRange(HiHealthData data, ResultCallback resultCallback) {
        // Types 10002 and 10006 match the blood-pressure and weight set ids, and they must have
        // equal start and end times. For example, type 10002 with start 1000 and end 2000 calls
        // onFailure(2, ...) and returns false.
        if ((data.getType() == 10002 || data.getType() == 10006)
                && data.getStartTime() != data.getEndTime()) {
            resultCallback.onFailure(2, HiHealthError.getErrorMessage(2));
            return false;
        } else {
            return true;
        }
    }

    public static boolean isAllowedUserInfoFields(List<String> fields) {
        // Null or empty lists are rejected. Names must match exactly, so "weight" fails, while
        // duplicates such as ["Height", "Height"] pass.
        return fields != null && !fields.isEmpty() && ALLOWED_USER_INFO_FIELDS.containsAll(fields);
    }

    static {
        ALLOWED_USER_INFO_FIELDS.add("Gender");
        ALLOWED_USER_INFO_FIELDS.add("Birthday");
        ALLOWED_USER_INFO_FIELDS.add("Height");
        ALLOWED_USER_INFO_FIELDS.add("Weight");
    }
}
