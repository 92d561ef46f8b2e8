/*
 * Shows the signed-in account's achievements fetched from "/me/achievements" through
 * CoachApiClient.fetchCached, and swaps in a text status screen for guests, loading, an account
 * change or a failed load. onViewCreated resolves the account from SessionManager. With none it
 * shows the guest message and stops; otherwise it shows a loading status and calls
 * loadAchievements, which hands the new requestSeq value, the view and an account snapshot to a
 * WeeklyDraftHolder callback. showStatus clears summary and hides the result views, which is how
 * showLoadFailure tells a first failure from a failed refresh.
 */
package app.ui4;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.achievements.AchievementSummary;
import app.achievements.WeeklyDraftHolder;
import compat.ColorResolver;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.ActionClickListener;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;

import androidx.fragment.app.Fragment;

import com.example.relay_apk.ui.GrowthActivity;

public class AchievementsFragment extends androidx.fragment.app.u_2 {
    /**
     * Null for guests and after E() finds the session no longer matches; loadAchievements sends
     * nothing while it is null.
     */
    public Account account;

    /**
     * Set to null by showStatus and z(); showLoadFailure keeps the earlier results on screen only
     * while this is non-null.
     */
    public AchievementSummary summary;

    /**
     * Incremented by every loadAchievements call and by z(), so the number captured for one load
     * differs from the value after any later load or z().
     */
    public long requestSeq;

    public static void showLoadFailure(AchievementsFragment a, View v) {
        // With no earlier result, the failure replaces the screen with a status and shows the
        // retry-controlled view; otherwise the earlier results stay and only the sync line and
        // note change.
        if (a.summary == null) a.showStatus(v, "暂时无法读取账号成就", "请检查网络后重试。本机待同步记录尚未计入云端成就。", true);
        else {
            ((TextView) v.findViewById(com.example.relay_apk.R.id.tvAchievementSync)).setVisibility(0);
            ((TextView) v.findViewById(com.example.relay_apk.R.id.tvAchievementSync)).setText(LanguageStrings.localize(LanguageText.app, "上次同步 · 当前无法连接服务器"));
            ((TextView) v.findViewById(com.example.relay_apk.R.id.tvAchievementNote)).setText(LanguageStrings.localize(LanguageText.app, "以下为上次同步结果；本机待同步记录尚未计入。"));
            v.findViewById(2131230776).setVisibility(0);
        }
    }

    public static TextView createLabel(Context c, String text, int sp, int color, boolean bold) {
        TextView v = new TextView(c);
        v.setText(text);
        // Unit 2 is sp, so the size follows the user's font scale; style 1 below is bold.
        v.setTextSize(2, sp);
        v.setTextColor(ColorResolver.resolve(c, color));
        if (bold) v.setTypeface(null, 1);
        return v;
    }

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131427406, container, false);
    }

    @Override public final void onViewCreated(View view, Bundle savedInstanceState) {
        if (N() instanceof GrowthActivity) view.findViewById(2131230772).setVisibility(8);
        view.findViewById(2131230779).setOnClickListener(new com.google.android.material.datepicker.q_2(6, this));
        account = Account.forSession(new SessionManager(O()));
        view.findViewById(2131230776).setOnClickListener(new ActionClickListener(this, 25, view));
        if (account == null) {
            showStatus(view, "游客记录只保存在本机", "云端成就不会统计游客记录；本机运动仍可在运动记录中查看。", false);
            return;
        }
        showStatus(view, "正在读取账号成就…", "仅统计已同步且通过校验的运动记录。", false);
        loadAchievements(view);
    }

    @Override public final void E() {
        G = true;
        if (N() instanceof GrowthActivity) return;
        if (account != null && !account.isValidFor(new SessionManager(O()))) {
            account = null;
            View v = I;
            if (v != null) showStatus(v, "账号已切换", "请返回后重新打开本账号成就。", false);
        }
    }

    @Override public final void z() {
        // Bumping the sequence leaves any load already started holding an older number.
        requestSeq++;
        account = null;
        summary = null;
        G = true;
    }

    /**
     * Example: 16 dp at density 2.75 gives Math.round(44.0) = 44 px.
     */
    public final int dpToPx(float dp) {
        return Math.round(dp * p().getDisplayMetrics().density);
    }

    public final void loadAchievements(View view) {
        // Rechecks the account against the current session before each load, so nothing is
        // requested for an account that no longer matches.
        if (account == null || !account.isValidFor(new SessionManager(view.getContext()))) return;
        long seq = ++requestSeq;
        ((TextView) view.findViewById(com.example.relay_apk.R.id.tvAchievementSync)).setVisibility(0);
        ((TextView) view.findViewById(com.example.relay_apk.R.id.tvAchievementSync)).setText(LanguageStrings.localize(LanguageText.app, summary == null ? "正在读取账号成就…" : "正在更新账号成就…"));
        // The account is copied before the asynchronous call so the callback gets the account this
        // request used even if the field is cleared meanwhile.
        Account current = account;
        CoachApiClient.getInstance(new SessionManager(view.getContext())).fetchCached(view.getContext(), "/me/achievements", current.userId, current.token, new WeeklyDraftHolder(this, view, current, seq, 11));
    }

    public final void showStatus(View view, String title, String message, boolean retry) {
        summary = null;
        ((TextView) view.findViewById(com.example.relay_apk.R.id.tvAchievementSync)).setVisibility(0);
        ((TextView) view.findViewById(com.example.relay_apk.R.id.tvAchievementSync)).setText(LanguageStrings.localize(LanguageText.app, title));
        ((TextView) view.findViewById(com.example.relay_apk.R.id.tvAchievementHint)).setText(LanguageStrings.localize(LanguageText.app, message));
        view.findViewById(com.example.relay_apk.R.id.tvAchievementHint).setVisibility(0);
        view.findViewById(com.example.relay_apk.R.id.cardAchievement).setVisibility(8);
        view.findViewById(com.example.relay_apk.R.id.gridAchievements).setVisibility(8);
        view.findViewById(2131230770).setVisibility(8);
        view.findViewById(com.example.relay_apk.R.id.tvAchievementNote).setVisibility(8);
        // The retry flag alone decides this view's visibility; the guest, loading and
        // account-switch statuses pass false.
        view.findViewById(2131230776).setVisibility(retry ? 0 : 8);
    }
}
