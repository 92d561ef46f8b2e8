/*
 * Reports whether Google Play services counts as present. It is present either because an
 * installer session for it is pending, or because it is installed with its application entry
 * enabled. The session scan runs first and returns true as soon as it finds a match.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GmsInstallChecker {
    public static final int NO_FLAGS = 0;
    public static final AtomicBoolean gmsSessionFlag = new AtomicBoolean();
    public static final AtomicBoolean gmsEnabledFlag = new AtomicBoolean();

    public static boolean isGmsPresent(Context context) {
        // An ongoing install session for Google Play services counts as present
        List<PackageInstaller.SessionInfo> sessions;
        // Any failure while listing sessions returns false at once, so the installed-package check
        // is then skipped.
        try {
            sessions = context.getPackageManager()
                    .getPackageInstaller().getAllSessions();
        } catch (Exception e) {
            return false;
        }
        for (PackageInstaller.SessionInfo info : sessions) {
            if ("com.google.android.gms".equals(info.getAppPackageName()))
                return true;
        }

        // Otherwise check that Google Play services is installed and enabled
        PackageManager pm = context.getPackageManager();
        try {
            // GET_UNINSTALLED_PACKAGES lets the lookup also find a package that was removed with
            // its data kept; its enabled flag then decides, and an unknown package gives false.
            ApplicationInfo info = pm.getApplicationInfo("com.google.android.gms", PackageManager.GET_UNINSTALLED_PACKAGES);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
