/*
 * Deletes stored local routes for an account, either one at a time or in batches, under one shared
 * lock. Each deletion re-checks that the account is still signed in. It refuses while that account
 * has an active navigation route, a recording session, or a positive count in pendingDeletes,
 * which endOperation decrements. After a route file is removed, its route selection is cleared. A
 * failure there is reported even though the file is already gone.
 */
package app.route;

import android.content.Context;

import app.achievements.AppSupport;
import app.backup.AppUtils;
import app.session.SessionManager;
import app.workout.CoachHelpers;

import com.example.relay_apk.navigation.RouteNavigationService;
import com.example.relay_apk.run.RunRecordingService;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;

public abstract class LocalRouteManager {
    public static final Object lock = new Object();
    // Per-account count of running operations that block route deletion.
    public static final HashMap<String, Integer> pendingDeletes = new HashMap<>();

    public static void deleteRoute(Context context, String accountId, String routeId) throws IOException {
        if (!AppSupport.isCurrentUser(new SessionManager(context), accountId)) {
            throw new IOException("账号已切换，请重新打开路线");
        }
        RouteStore directory = new RouteStore(new File(context.getNoBackupFilesDir(), "local_routes"), accountId, null, null);
        // The route is read before the lock is taken, so any exception from reading it aborts the
        // call before anything is deleted.
        directory.readRoute(routeId);
        synchronized (lock) {
            // The account is checked again inside the lock because it may have changed during the
            // unlocked read.
            if (!AppSupport.isCurrentUser(new SessionManager(context), accountId)) {
                throw new IOException("账号已切换，请重新打开路线");
            }
            NavigationSnapshot navState = RouteNavigationService.currentState;
            if (RouteUtils.getActiveRoute(accountId) != null || RunRecordingService.findSessionId(accountId) != null || pendingDeletes.getOrDefault(accountId, 0).intValue() > 0) {
                throw new IOException("请先结束导航或当前运动，再删除路线");
            }
            // Readability is re-checked under the lock, since the route could have changed between
            // the first read and this point.
            if (!directory.isReadable(routeId)) {
                throw new IOException("路线不存在或已损坏");
            }
            directory.delete(routeId);
            // By this point the file is already deleted, so a false result here cannot roll the
            // deletion back; the message says so.
            if (!RouteUtils.clearSelection(context, accountId, routeId)) {
                throw new IOException("路线已删除，但无法清除已选路线；请重新打开路线页");
            }
        }
    }

    public static void deleteRoutes(Context context, String accountId, String sportType, Collection<String> routeIds) throws IOException {
        // Rejects unsupported sports, null or empty selections, and more than 100 ids before any
        // work is done.
        if (!SportType.supportedSports.contains(sportType) || routeIds == null || routeIds.isEmpty() || routeIds.size() > 100) {
            throw new IOException("请选择当前运动的本机路线");
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>(routeIds);
        // A set smaller than the input means a repeated id. For example, [a, b, a] gives 2 against
        // 3, and the whole request is refused.
        if (ids.size() != routeIds.size()) {
            throw new IOException("路线选择重复");
        }
        // If the data lease cannot be taken, nothing is deleted. Once it is taken, the finally
        // block releases it even when a later check throws.
        if (!AppUtils.acquireDataLease()) {
            throw new IOException("正在处理本机数据，请稍后重试");
        }
        try {
            synchronized (lock) {
                verifyAccount(context, accountId, sportType);
                NavigationSnapshot navState = RouteNavigationService.currentState;
                if (RouteUtils.getActiveRoute(accountId) != null || RunRecordingService.findSessionId(accountId) != null || pendingDeletes.getOrDefault(accountId, 0).intValue() > 0) {
                    throw new IOException("请先结束导航或当前运动，再删除路线");
                }
                RouteStore directory = new RouteStore(new File(context.getNoBackupFilesDir(), "local_routes"), accountId, sportType, null);
                // Read every route first so that nothing is deleted when one of them is unreadable.
                for (String routeId : ids) {
                    directory.readRoute(routeId);
                }
                for (String routeId : ids) {
                    // Account and sport are re-verified before every delete. A switch partway
                    // through stops the batch, and routes deleted earlier stay deleted.
                    verifyAccount(context, accountId, sportType);
                    directory.delete(routeId);
                    if (!RouteUtils.clearSelection(context, accountId, routeId)) {
                        throw new IOException("路线已删除，但无法清除已选路线；请重新打开路线页");
                    }
                }
            }
        } finally {
            AppUtils.releaseDataLease();
        }
    }

    public static void endOperation(String accountId) {
        synchronized (lock) {
            // A missing account counts as 0. A count of 0 or 1 removes the entry, so this method
            // never leaves a zero or negative entry behind.
            Integer cur = pendingDeletes.getOrDefault(accountId, 0);
            if (cur.intValue() <= 1) {
                pendingDeletes.remove(accountId);
            } else {
                pendingDeletes.put(accountId, Integer.valueOf(cur.intValue() - 1));
            }
        }
    }

    public static void verifyAccount(Context context, String accountId, String sportType) throws IOException {
        // The given sport must equal the normalized current sport mode. A null sportType throws
        // NullPointerException here rather than an IOException.
        if (!AppSupport.isCurrentUser(new SessionManager(context), accountId) || !sportType.equals(SportType.normalizeSport(CoachHelpers.getCurrentSportMode(context)))) {
            throw new IOException("账号或运动已切换，请重新选择路线");
        }
    }
}
