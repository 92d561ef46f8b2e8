// Stand-in for Huawei Health Kit's HiHealthKitExtendApi: the Health data client for quick apps and H5 apps. The
// Health app cannot be bound here, so each request ends with its listener told that the Health application is missing.
package com.huawei.hihealth;

import com.huawei.hihealth.error.HiHealthError;
import com.huawei.hihealth.listener.ResultCallback;
import com.huawei.hihealthkit.auth.IAuthorizationListener;
import com.huawei.hihealthkit.auth.IDataAuthStatusListener;
import com.huawei.hihealthkit.context.b_2;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Never binds Huawei Health: each request reports ERR_HEALTH_APP_NOT_EXIST synchronously, w
 * returns false, and the stored caller context is never read.
 */
public class HiHealthKitExtendApi {
    private static final int MISSING = HiHealthError.ERR_HEALTH_APP_NOT_EXIST;
    private final b_2 context;

    private HiHealthKitExtendApi(b_2 context) {
        this.context = context;
    }

    /**
     * Creates a new instance on every call, unlike HiHealthKitApi.a, which shares one.
     */
    public static HiHealthKitExtendApi a(b_2 context) {
        return new HiHealthKitExtendApi(context);
    }

    public void a(int dataType, IAuthorizationListener listener) {
        s(this, listener, dataType);
    }

    public void a(int[] dataTypes, int[] modes, IDataAuthStatusListener listener) {
        a(this, listener, dataTypes, modes);
    }

    public void a(int[] readTypes, int[] writeTypes, IAuthorizationListener listener) {
        f(this, listener, readTypes, writeTypes);
    }

    /** Binds the Health app's service; there is none to bind here. */
    public static boolean w(HiHealthKitExtendApi api) {
        return false;
    }

    public static void a(HiHealthKitExtendApi api, IDataAuthStatusListener listener, int[] dataTypes, int[] modes) {
        // Statuses are always null.
        listener.a(MISSING, HiHealthError.getErrorMessage(MISSING), dataTypes, null);
    }

    public static void f(HiHealthKitExtendApi api, IAuthorizationListener listener, int[] readTypes, int[] writeTypes) {
        listener.a(MISSING, HiHealthError.getErrorMessage(MISSING));
    }

    public static void s(HiHealthKitExtendApi api, IAuthorizationListener listener, int dataType) {
        listener.a(MISSING, HiHealthError.getErrorMessage(MISSING));
    }

    public static void g(HiHealthKitExtendApi api, ResultCallback callback, String first, String second) {
        callback.onResult(MISSING, HiHealthError.getErrorMessage(MISSING));
    }

    public static void h(HiHealthKitExtendApi api, ResultCallback callback, HiHealthAggregateQuery query, int limit) {
        callback.onResult(MISSING, HiHealthError.getErrorMessage(MISSING));
    }

    public static void t(HiHealthKitExtendApi api, ResultCallback callback, String first, String second, OutputStream out) {
        callback.onResult(MISSING, HiHealthError.getErrorMessage(MISSING));
    }

    public static void v(HiHealthKitExtendApi api, ResultCallback callback, InputStream in, String first, String second) {
        callback.onResult(MISSING, HiHealthError.getErrorMessage(MISSING));
    }
}
