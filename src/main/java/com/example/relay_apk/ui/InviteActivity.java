package com.example.relay_apk.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.ble.PlanStore;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.session.SessionManager;

import com.example.relay_apk.R;

import okhttp3.Call;

/** Invite friends: the user's invite code, copy and share of the invite text, and an invite poster from a run. */
public class InviteActivity extends androidx.appcompat.app.l_2 {
    public static final int NONE = 0;
    public static int state = NONE;

    public SessionManager session;
    /** The account the screen was opened for. */
    public Account account;
    public String inviteCode;
    /** Bumped for each invite code load; only the current load may fill the screen. */
    public final PlanStore requestGate = new PlanStore();
    public long requestToken;
    /** The run list read for the poster; a result of an earlier read is dropped. */
    public long generation;
    public long loadGeneration;
    public boolean awaitingResult;
    public Call refreshTask;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Ends a run list read that takes longer than 8 s. */
    public final Runnable pendingRunnable = new UiActionRunnable(7, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        session = new SessionManager(this);
        account = Account.fromSession(session);
        findViewById(R.id.invite_close).setOnClickListener(new InviteActionListener(this, 0));
        findViewById(R.id.invite_copy).setOnClickListener(new InviteActionListener(this, 1));
        findViewById(R.id.invite_share).setOnClickListener(new InviteActionListener(this, 2));
        findViewById(R.id.run_invite_poster_button).setOnClickListener(new InviteActionListener(this, 3));
        findViewById(R.id.refreshInviteButton).setOnClickListener(new InviteActionListener(this, 3));
        findViewById(R.id.invite_login).setOnClickListener(new InviteActionListener(this, 4));
        findViewById(R.id.invite_retry).setOnClickListener(new InviteActionListener(this, 5));
        ((TextView) findViewById(R.id.invite_rule)).setText(LanguageStrings.localize(LanguageText.app,
                "好友用你的邀请码注册并完成首次运动后，双方都会获得奖励。"));
        if (account == null) {
            findViewById(R.id.invite_login).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.id_01fc)).setText(LanguageStrings.localize(LanguageText.app, "登录后才能邀请好友"));
            return;
        }
        loadInviteCode();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(pendingRunnable);
        if (refreshTask != null) refreshTask.cancel();
        super.onDestroy();
    }

    /** Reads the invite code and counts again; a reply to an earlier read is ignored. */
    public void loadInviteCode() {
        // The gate answers only for its current request once a request has been made.
        requestGate.ready = true;
        requestGate.bumpSequence();
        requestToken = requestGate.getSequence();
        inviteCode = null;
        new InviteActionListener(this, 5).onClick(null);
    }

    /** The text sent to friends. */
    public String inviteMessage() {
        return LanguageStrings.localize(LanguageText.app, "一起来运动吧！注册时填写我的邀请码 ") + inviteCode
                + LanguageStrings.localize(LanguageText.app, "，完成首次运动后我们都能获得奖励。");
    }

    /** True while the run list read with this generation is still the screen's and user is its account. */
    public boolean isInviteRequestCurrent(long generation, Account user) {
        return !isFinishing() && !isDestroyed() && generation == this.generation
                && user == account && account != null && account.isValidFor(session);
    }

    /** True while the invite load with this token is still the screen's and the account is signed in. */
    public boolean isCurrent(long token, Account user) {
        return !isFinishing() && !isDestroyed() && requestGate.isCurrent(token)
                && user == account && account != null && account.isValidFor(session);
    }
}
