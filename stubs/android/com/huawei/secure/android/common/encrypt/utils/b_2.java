package com.huawei.secure.android.common.encrypt.utils;

import android.util.Log;

// Stand-in for the Huawei secure SDK's log helper (the SDK is not served): logs to the platform log.
public final class b_2 {
    private b_2() {
    }

    /** Logs an error message under tag. */
    public static void b(String tag, String message) {
        Log.e(tag, message);
    }
}
