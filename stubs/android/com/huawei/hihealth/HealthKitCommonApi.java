// Stand-in for Huawei Health Kit's HealthKitCommonApi: workout and preference requests to the Huawei Health app,
// which cannot be bound here, so each request ends with its callback told that the Health application is missing.
package com.huawei.hihealth;

import com.huawei.hihealth.error.HiHealthError;
import com.huawei.hihealth.listener.ResultCallback;

public class HealthKitCommonApi {
    private static final int MISSING = HiHealthError.ERR_HEALTH_APP_NOT_EXIST;

    /** Binds the Health app's service; there is none to bind here. */
    public static boolean g(HealthKitCommonApi api) {
        return false;
    }

    public static void h(HealthKitCommonApi api, ResultCallback callback, StartSportParam param) {
        callback.onResult(MISSING, HiHealthError.getErrorMessage(MISSING));
    }

    public static void q(HealthKitCommonApi api, ResultCallback callback, HiUserPreferenceData data, boolean overwrite) {
        callback.onResult(MISSING, HiHealthError.getErrorMessage(MISSING));
    }
}
