/*
 * Runnable bound to one cloud-route library activity and one route, where the mode picks the
 * action. Mode 0 asks to request publication, mode 1 asks to stop publishing or withdraw the
 * request, mode 2 starts a download, mode 3 opens a rename dialog, and any other mode asks to
 * confirm deletion. Every branch except the download first checks that the cloud is available, the
 * activity is not busy and its routes are loaded. The dialog branches hand the real work to the
 * positive button's listener and store the shown dialog in the activity's dialog field.
 */
package com.example.relay_apk.ui;

import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.e_2;

import app.ui.dialog.DialogBuilder;
import app.dispatch.RouteLoadTask;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.route.SportType;
import app.session.CloudRoute;
import app.relay.dispatch.TaggedTask;
import app.workout.CoachHelpers;

public final class CloudRouteLibraryRunnable implements Runnable {

    /**
     * Selects the branch in run: 0 publish, 1 unpublish, 2 download, 3 rename, anything else
     * delete.
     */
    public final int mode;
    public final CloudRouteLibraryActivity activity;
    public final CloudRoute route;

    public CloudRouteLibraryRunnable(CloudRouteLibraryActivity activity, CloudRoute route, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.route = route;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
        CloudRouteLibraryActivity self = activity;
        CloudRoute item = route;
        // Silently ignores the tap while the cloud is unavailable, another operation is running or
        // the first load has not finished.
        if (!self.isCloudAvailable() || self.busy || !self.loaded) {
            return;
        }
        // A stale capability cache means the visibility check is out of date. The branch shows a
        // toast, reloads the routes and stops, so the user must tap again after the refresh
        // instead of confirming against old data.
        if (!self.cloudRouteClient.isCacheFresh()) {
            Toast.makeText(self, LanguageStrings.localize(LanguageText.app, "公开能力校验已过期，正在刷新；请再次确认操作"), Toast.LENGTH_LONG).show();
            self.loadInitialRoutes();
            return;
        }
        DialogBuilder builder = new DialogBuilder(self);
        ((e_2) builder.params).d = TextJoiner.appendAndBuild(new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "申请公开「")), item.name, "」？");
        ((e_2) builder.params).f = LanguageStrings.localize(LanguageText.app, "审核通过后，所有登录用户都能查看和下载这条 路线文件 中的精确坐标、海拔、时间和地点名。请先检查是否包含住址、工作地点等敏感位置；之后可以停止公开，但别人已下载的副本无法收回。上传本身不会申请公开。");
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "保持仅本人可见"), null);
        // The confirm button hands off to CloudRouteActionListener mode 1, and the negative button
        // passes no listener, so it only closes the dialog.
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "确认申请公开"), new CloudRouteActionListener(self, item, 1));
        self.dialog = builder.show();
        return;
            }
            case 1: {
        CloudRouteLibraryActivity self = activity;
        CloudRoute item = route;
        if (!self.isCloudAvailable() || self.busy || !self.loaded) {
            return;
        }
        if (!self.cloudRouteClient.isCacheFresh()) {
            Toast.makeText(self, LanguageStrings.localize(LanguageText.app, "公开能力校验已过期，正在刷新；请再次确认操作"), Toast.LENGTH_LONG).show();
            self.loadInitialRoutes();
            return;
        }
        DialogBuilder builder = new DialogBuilder(self);
        String action;
        // The title depends on state: a published route is asked to stop publishing, while an
        // unpublished one is asked to withdraw its pending request. Both paths then use the same
        // body and the same confirm action.
        if (item.published) {
            action = TextJoiner.appendAndBuild(new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "停止公开「")), item.name, "」？");
        } else {
            StringBuilder prefix = new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "撤回「")).append(item.name);
            action = TextJoiner.appendLocalizedAndBuild(LanguageText.app, "」的公开申请？", prefix);
        }
        ((e_2) builder.params).d = action;
        ((e_2) builder.params).f = LanguageStrings.localize(LanguageText.app, "确认后，这条路线将恢复为仅本人可见；其他账号不能再从服务端查看或下载。此前别人已经下载的文件无法收回。");
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
        // Both titles lead to CloudRouteActionListener mode 2.
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "确认停止公开"), new CloudRouteActionListener(self, item, 2));
        self.dialog = builder.show();
        return;
            }
            case 2: {
        CloudRouteLibraryActivity self = activity;
        CloudRoute item = route;
        String sport = self.sport;
        // The download only proceeds when the activity's sport is set and equals the normalized
        // current sport mode. For example, a null sport or a mismatch after the user switched
        // sports shows a status hint instead.
        if (sport == null || !sport.equals(SportType.normalizeSport(CoachHelpers.getCurrentSportMode(self)))) {
            self.statusView.setText(LanguageStrings.localize(LanguageText.app, "请返回路线页选择支持的运动后下载"));
            return;
        }
        // The network task gets the next generation number, so a generation of 4 gives 5.
        long download = self.generation + 1L;
        // This branch has no busy or loaded guard of its own. The load task and the tagged task
        // both receive the same route and sport.
        self.runNetworkTask(
                "正在下载并检查 路线文件…",
                new RouteLoadTask(self, item, download, sport, 6),
                new TaggedTask(self, item, sport, 7));
        return;
            }
            case 3: {
        CloudRouteLibraryActivity self = activity;
        CloudRoute item = route;
        if (!self.isCloudAvailable() || self.busy || !self.loaded) {
            return;
        }
        // The single-line field is prefilled with the current name and fully selected, so typing
        // replaces it at once.
        EditText input = new EditText(self);
        input.setSingleLine(true);
        input.setText(item.name);
        input.selectAll();
        DialogBuilder builder = new DialogBuilder(self);
        String title = LanguageStrings.localize(LanguageText.app, "重命名云端路线");
        e_2 params = (e_2) builder.params;
        params.d = title;
        params.t = input;
        ((e_2) builder.params).f = LanguageStrings.localize(LanguageText.app, "仅修改云端名称；已下载的本地副本保持原名。");
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
        // CategorySelectListener mode 0 receives the input field so it can read the new name when
        // Save is pressed. Unlike the publish branches, rename does no cache-freshness check.
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "保存"), new CategorySelectListener(self, item, input, 0));
        self.dialog = builder.show();
        return;
            }
            // The fallback covers every mode above 3, and its confirm button hands off to
            // CloudRouteActionListener mode 0.
            default: {
        CloudRouteLibraryActivity self = activity;
        CloudRoute item = route;
        if (!self.isCloudAvailable() || self.busy || !self.loaded) {
            return;
        }
        DialogBuilder builder = new DialogBuilder(self);
        ((e_2) builder.params).d = TextJoiner.appendAndBuild(new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "删除云端「")), item.name, "」？");
        ((e_2) builder.params).f = LanguageStrings.localize(LanguageText.app, "删除当前账号的云端路线。已下载的本地副本和已完成的运动记录保留。");
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "保留"), null);
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "删除云端路线"), new CloudRouteActionListener(self, item, 0));
        self.dialog = builder.show();
            }
        }
    }
}
