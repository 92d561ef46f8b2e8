/*
 * Builds a scrollable screen that shows whether the signed-in user's paid AI features (coach,
 * training plans, realtime companion) are available, with every label localized into Chinese,
 * English, Japanese or French. onCreateView builds the views with all three rows marked
 * unverified, and refreshEntitlements then asks "/me/ai-entitlements" for the owner's access.
 * isRequestCurrent and showEntitlementState are static helpers that take the fragment as a
 * parameter: one checks whether a reply still matches the current request, and the other writes
 * one feature's state. The shared requestSerial is incremented by onCreateView,
 * refreshEntitlements and z, so a reply tagged with an older serial fails the check.
 */
package app.ui4;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import androidx.fragment.app.Fragment;
import app.achievements.WeeklyDraftHolder;
import com.example.relay_apk.R;
import app.entitlement.EntitlementResult;
import app.i18n.LanguageText;
import app.intercom.PrefChangeListener;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import compat.ColorResolver;

public class AiAccessFragment extends androidx.fragment.app.u_2 {
    public TextView statusView;
    public TextView coachView;
    public TextView plansView;
    public TextView companionView;
    /**
     * A request's captured value matches only until the next refresh, rebuild or teardown; for
     * example, a refresh captures 5, a second tap makes it 6, and the reply for 5 is then
     * rejected.
     */
    public long requestSerial;
    public SharedPreferences prefs;
    /**
     * Held in a final field so that z unregisters the same instance onViewCreated registered, and
     * so the listener stays strongly referenced, because SharedPreferences keeps its listeners
     * only weakly.
     */
    public final PrefChangeListener prefsListener = new PrefChangeListener(10, this);

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // Bumping the serial here invalidates any refresh started against a previous view.
        requestSerial++;
        ScrollView scroll = new ScrollView(O());
        scroll.setBackgroundColor(ColorResolver.getColor(O(), 2131034160));
        LinearLayout layout = new LinearLayout(O());
        layout.setOrientation(LinearLayout.VERTICAL);
        int p = dpToPx(24); layout.setPadding(p, p, p, p);
        scroll.addView(layout);
        layout.addView(makeLabel(localize("付费 AI 权益", "Paid AI features", "有料AI機能", "Fonctions IA payantes"), 25, true));
        statusView = makeLabel(q(2131823800), 14, false);
        statusView.setId(R.id.ai_access_status);
        layout.addView(statusView);
        coachView = makeLabel("", 18, true);
        plansView = makeLabel("", 18, true);
        companionView = makeLabel("", 18, true);
        layout.addView(coachView);
        layout.addView(plansView);
        layout.addView(companionView);
        // All three rows start as unverified until a reply is shown.
        updateFeatureLabels();
        TextView note = makeLabel(localize(
                "AI教练、AI训练规划和实时伴随需服务端核验真实付费权益。邀请奖励、试用和开发模拟不包含付费AI。普通运动、定位、硬件数据及本人记录管理继续可用。",
                "AI coaching, AI training plans and realtime companionship require verified paid access. Invite rewards, trials and development simulations do not grant paid AI. Exercise recording, location, hardware data and your records remain available.",
                "AIコーチ、AIトレーニング計画、リアルタイム伴走にはサーバーで確認済みの有料権限が必要です。招待特典・体験・開発用の模擬購入は対象外です。通常の運動記録、位置情報、機器データと本人の記録管理は引き続き利用できます。",
                "Le coaching IA, les plans IA et l’accompagnement en temps réel nécessitent un accès payant vérifié. Les invitations, essais et simulations ne l’accordent pas. L’enregistrement sportif, la localisation, les données des appareils et vos historiques restent disponibles."),
                14, false);
        note.setId(R.id.ai_access_note); layout.addView(note);
        TextView payment = makeLabel(localize("应用内支付暂未开放", "In-app payment is not available yet", "アプリ内決済は準備中です", "Le paiement intégré n’est pas encore disponible"), 14, false);
        payment.setId(R.id.ai_access_payment_note); layout.addView(payment);
        MaterialButton refresh = new MaterialButton(O(), null);
        refresh.setText(localize("刷新本人权益", "Refresh my access", "自分の権限を更新", "Actualiser mes droits"));
        refresh.setOnClickListener(v -> refreshEntitlements());
        layout.addView(refresh);
        return scroll;
    }

    @Override public final void E() { G = true; refreshEntitlements(); }
    /**
     * Mode 0 opens the "fpsr_session" preferences in private mode.
     */
    @Override public final void onViewCreated(View view, Bundle saved) { prefs = O().getSharedPreferences("fpsr_session", 0);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener); }
    /**
     * Bumping the serial drops in-flight replies, and nulling the views makes refreshEntitlements
     * and updateFeatureLabels return early after teardown.
     */
    @Override public final void z() { if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        prefs = null; requestSerial++; companionView = null; plansView = null; coachView = null; statusView = null; G = true; }

    public final void refreshEntitlements() {
        // Returns without a request before onCreateView has run or after z has cleared statusView.
        if (!s() || I == null || statusView == null) return;
        SessionManager session = new SessionManager(O());
        Account owner = Account.fromSession(session);
        // Pre-increment, so the captured value equals the new serial; for example, 3 becomes
        // request 4.
        long request = ++requestSerial;
        // Resets the rows to unverified so results from an earlier request are not shown while
        // waiting.
        updateFeatureLabels();
        // With no signed-in owner, no call is made and the rows stay unverified.
        if (owner == null) { statusView.setText(q(2131823796)); return; }
        statusView.setText(localize("正在核对本人付费权益…", "Checking my paid access…", "有料権限を確認中…", "Vérification de mes droits…"));
        // The callback receives the same fragment, serial, owner and session that isRequestCurrent
        // takes.
        CoachApiClient.getInstance(session).getWithOwner("/me/ai-entitlements", owner.userId, owner.token, new WeeklyDraftHolder(
                this, request, owner, session, 16));
    }

    public final void updateFeatureLabels() {
        // The three rows are created and cleared together, so checking one is enough.
        if (coachView == null) return;
        String unverified = localize("未核验", "Unverified", "未確認", "Non vérifié");
        coachView.setText(localize("AI教练", "AI coach", "AIコーチ", "Coach IA") + " · " + unverified);
        plansView.setText(localize("AI训练规划", "AI training plans", "AIトレーニング計画", "Plans d’entraînement IA") + " · " + unverified);
        companionView.setText(localize("实时伴随", "Realtime companion", "リアルタイム伴走", "Accompagnement en temps réel") + " · " + unverified);
    }

    /**
     * The owner captured when the request was made must still pass isValidFor against the session,
     * in addition to the view and serial checks.
     */
    public static boolean isRequestCurrent(AiAccessFragment self, long request, Account owner, SessionManager session) {
        return self.s() && self.I != null && self.statusView != null
                && request == self.requestSerial && owner.isValidFor(session);
    }

    public static void showEntitlementState(AiAccessFragment self, TextView label, String feature,
                                            EntitlementResult result) {
        String value;
        // allowed wins whatever the reason; "unconfirmed" and "unavailable" read the same as the
        // initial unverified state; any other reason, including null, falls through to "Paid
        // access required".
        if (result.allowed) value = self.localize("已开通", "Available", "利用可能", "Disponible");
        else if ("not_configured".equals(result.reason)) value = self.localize("暂未开通服务", "Service not enabled", "サービス準備中", "Service non activé");
        else if ("unconfirmed".equals(result.reason) || "unavailable".equals(result.reason))
            value = self.localize("未核验", "Unverified", "未確認", "Non vérifié");
        else value = self.localize("需有效付费权益", "Paid access required", "有効な有料権限が必要", "Accès payant requis");
        // Produces, for example, "AI coach · Available".
        label.setText(feature + " · " + value);
    }

    public final String localize(String zh, String en, String ja, String fr) {
        String lang = LanguageText.resolveLanguage(m());
        // Any language other than en, ja or fr, including null, falls back to Chinese.
        return "en".equals(lang) ? en : "ja".equals(lang) ? ja : "fr".equals(lang) ? fr : zh;
    }

    /**
     * Rounded to the nearest pixel; for example, 24 dp at density 2.75 gives 66.
     */
    public final int dpToPx(int value) { return Math.round(value * O().getResources().getDisplayMetrics().density); }
    public final TextView makeLabel(String text, int sp, boolean bold) {
        TextView v = new TextView(O()); v.setText(text); v.setTextSize(sp);
        // Bold and regular labels use different colour resources.
        v.setTextColor(ColorResolver.getColor(O(), bold ? 2131034925 : 2131034927));
        if (bold) v.setTypeface(null, Typeface.BOLD);
        v.setPadding(0, dpToPx(10), 0, dpToPx(10)); return v;
    }
}
