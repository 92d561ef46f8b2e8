/*
 * Static entry points for reading and requesting health data authorization, all following one
 * sequence. A null listener makes the call return silently. A null context reports code 4, and a
 * missing health application, checked with CheckAppUtil, reports code 1. Otherwise the work is
 * handed to HiHealthKitExtendApi when the context is a b_2, such as H5AppContext or
 * QuickAppContext, and to HiHealthKitApi for any other context. The final result then comes from
 * that API, not from this class.
 */
package com.huawei.hihealthkit.auth;

import android.content.Context;

import com.huawei.hihealth.HiHealthKitApi;
import com.huawei.hihealth.HiHealthKitExtendApi;
import com.huawei.hihealthkit.context.b_2;
import com.huawei.hihealthkit.util.CheckAppUtil;

public class HiHealthAuth {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private HiHealthAuth() {

    }

    @Deprecated
    public static void getDataAuthStatus(Context context, int dataType, IAuthorizationListener IAuthorizationListener) {
        String errorMessage;
        int errorCode;
        if (IAuthorizationListener == null) {
            return;
        }

        if (context == null) {
            errorCode = 4;
            errorMessage = "context is null";
        } else {
            if (CheckAppUtil.isAppInstalled(context, CheckAppUtil.getPackageName())) {
                // b_2 contexts take the extended API path; every other Context goes to the
                // standard API.
                if (context instanceof b_2) {
                    HiHealthKitExtendApi.a((b_2) context).a(dataType, IAuthorizationListener);
                    return;
                } else {
                    HiHealthKitApi.a(context).a(dataType, IAuthorizationListener);
                    return;
                }
            }
            errorCode = 1;
            errorMessage = "Health application does not exist";
        }
        IAuthorizationListener.a(errorCode, errorMessage);
    }

    /**
     * Same checks as getDataAuthStatus, but for several data types and modes at once. On failure
     * the listener receives the code and message plus null for both per-type result arguments.
     */
    public static void getDataAuthStatusEx(Context context, int[] dataTypes, int[] modes, IDataAuthStatusListener IAuthorizationListener) {
        String errorMessage;
        int errorCode;
        if (IAuthorizationListener == null) {
            return;
        }

        if (context == null) {
            errorCode = 4;
            errorMessage = "context is null";
        } else {
            if (CheckAppUtil.isAppInstalled(context, CheckAppUtil.getPackageName())) {
                if (context instanceof b_2) {
                    HiHealthKitExtendApi.a((b_2) context).a(dataTypes, modes, IAuthorizationListener);
                    return;
                } else {
                    HiHealthKitApi.a(context).a(dataTypes, modes, IAuthorizationListener);
                    return;
                }
            }
            errorCode = 1;
            errorMessage = "Health application does not exist";
        }
        IAuthorizationListener.a(errorCode, errorMessage, null, null);
    }

    /**
     * The extended path calls method a, while the standard path calls method b with the same
     * permission arrays. Failures report code 4 or 1 through the two-argument listener call.
     */
    public static void requestAuthorization(Context context, int[] readPermissions, int[] writePermissions, IAuthorizationListener IAuthorizationListener) {
        String errorMessage;
        int errorCode;
        if (IAuthorizationListener == null) {
            return;
        }

        if (context == null) {
            errorCode = 4;
            errorMessage = "context is null";
        } else {
            if (CheckAppUtil.isAppInstalled(context, CheckAppUtil.getPackageName())) {
                if (context instanceof b_2) {
                    HiHealthKitExtendApi.a((b_2) context).a(readPermissions, writePermissions, IAuthorizationListener);
                    return;
                } else {
                    HiHealthKitApi.a(context).b(readPermissions, writePermissions, IAuthorizationListener);
                    return;
                }
            }
            errorCode = 1;
            errorMessage = "Health application does not exist";
        }
        IAuthorizationListener.a(errorCode, errorMessage);
    }
}
