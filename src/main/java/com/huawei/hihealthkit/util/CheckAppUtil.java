/*
 * Static helpers that resolve the health app's package name, check whether a package is present
 * and read its version code. The package name is shared mutable static state, so setPackageName
 * changes what every later getPackageName call returns.
 */
package com.huawei.hihealthkit.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class CheckAppUtil {
    private static String packageName = "com.huawei.health";
    private CheckAppUtil() {
    }

    /**
     * Returns the default name when the stored name is null or empty, so setPackageName(null)
     * restores the default.
     */
    public static String getPackageName() {
        if (TextUtils.isEmpty(packageName)) {
            return "com.huawei.health";
        }
        return packageName;
    }

    public static void setPackageName(String packName) {
        packageName = packName;
    }

    /**
     * Returns false for a null or empty name without querying the PackageManager. With
     * GET_UNINSTALLED_PACKAGES, an app uninstalled with its data kept still counts as present.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns 0 when the package is not found, so 0 stands for both "absent" and an actual version
     * code of 0.
     */
    public static int getVersionCode(Context context, String packagename) {
        int versionCode = 0;
        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException exception) {
            packageInfo = null;
        }
        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }
        return versionCode;
    }

}
