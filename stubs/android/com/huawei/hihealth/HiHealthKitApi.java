// Stand-in for Huawei Health Kit's HiHealthKitApi: the client of the Huawei Health app's data service. The Health app
// cannot be bound here, so each request ends with its listener told that the Health application is missing.
package com.huawei.hihealth;

import android.content.Context;
import com.huawei.hihealth.error.HiHealthError;
import com.huawei.hihealth.listener.ResultCallback;
import com.huawei.hihealthkit.auth.IAuthorizationListener;
import com.huawei.hihealthkit.auth.IDataAuthStatusListener;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Never binds Huawei Health: each request calls back synchronously with ERR_HEALTH_APP_NOT_EXIST
 * and its message, and g always returns false.
 */
public class HiHealthKitApi {
    private static HiHealthKitApi instance;
    private final Context context;

    private HiHealthKitApi(Context context) {
        // Keeps the application context; since a is a lazy singleton, contexts passed to later
        // calls are ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized HiHealthKitApi a(Context context) {
        if (instance == null) instance = new HiHealthKitApi(context);
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void a(int dataType, IAuthorizationListener listener) {
        s(this, listener, dataType);
    }

    public void a(int[] dataTypes, int[] modes, IDataAuthStatusListener listener) {
        n(this, listener, dataTypes, modes);
    }

    public void b(int[] readTypes, int[] writeTypes, IAuthorizationListener listener) {
        v(this, listener, readTypes, writeTypes);
    }

    private static final int MISSING = HiHealthError.ERR_HEALTH_APP_NOT_EXIST;

    /** Binds the Health app's service; there is none to bind here. */
    public static boolean g(HiHealthKitApi api) {
        return false;
    }

    public static void k(int dataType, HiHealthKitApi api, ResultCallback callback) {
        callback.onResult(MISSING, HiHealthError.getErrorMessage(MISSING));
    }

    public static void s(HiHealthKitApi api, IAuthorizationListener listener, int dataType) {
        listener.a(MISSING, HiHealthError.getErrorMessage(MISSING));
    }

    public static void n(HiHealthKitApi api, IDataAuthStatusListener listener, int[] dataTypes, int[] modes) {
        // The per-type statuses argument is always null here.
        listener.a(MISSING, HiHealthError.getErrorMessage(MISSING), dataTypes, null);
    }

    public static void v(HiHealthKitApi api, IAuthorizationListener listener, int[] readTypes, int[] writeTypes) {
        listener.a(MISSING, HiHealthError.getErrorMessage(MISSING));
    }

    public static void F(HiHealthKitApi api, ResultCallback callback, String first, String second) {
        callback.onResult(MISSING, HiHealthError.getErrorMessage(MISSING));
    }

    public static void z(HiHealthKitApi api, ResultCallback callback, String first, String second, OutputStream out) {
        callback.onResult(MISSING, HiHealthError.getErrorMessage(MISSING));
    }

    public static void D(HiHealthKitApi api, ResultCallback callback, InputStream in, String first, String second) {
        callback.onResult(MISSING, HiHealthError.getErrorMessage(MISSING));
    }
}
