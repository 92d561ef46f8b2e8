package com.example.relay_apk.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import app.onboarding.OnboardingDrafts;
import app.session.CoachApiClient;
import app.session.SessionManager;
import com.example.relay_apk.R;

/**
 * Sign-in by SMS code: a code is requested for the phone number, then the number and the code are
 * verified by "/auth/sms-verify" and the reply signs the account in. The click handlers live in
 * LoginClickListener, the send-code result arrives through LoginResponseHandler, the sign-in reply
 * through CallbackDispatcher kind 7.
 */
public class LoginActivity extends androidx.appcompat.app.l_2 {

    /** The send-code request of the screen: the latest request, its result and the resend locks. */
    public static final class SmsCodeViewModel {
        public final Handler handler = new Handler(Looper.getMainLooper());
        public long requestId;
        public boolean sending;
        /** The error of the last request, null after a success. */
        public String pendingResult;
        /** True once a code was sent: a new one may be asked for only after the cooldown. */
        public boolean expired;
        public HttpErrorParser failure;
        /** elapsedRealtime until which the server asked to wait (Retry-After), or 0. */
        public long lockUntil;
        public final Cooldown resendCooldown = new Cooldown();
        public Runnable onReady;
        /** The request whose result was last shown, so each result is shown once. */
        public long shownRequestId;
    }

    public static final class Cooldown {
        /** elapsedRealtime until which no new code is sent. */
        public long deadline;
    }

    public SessionManager session;
    public SessionManager sessionStore;
    public CoachApiClient api;
    public SmsCodeViewModel sendCodeState;
    public EditText phoneInput;
    public EditText codeInput;
    public Button sendCodeButton;
    public Button loginButton;
    public TextView statusText;
    public Dialog agreementDialog;
    /** Id of the latest sign-in request; a reply for an older one is dropped. */
    public long requestSeq;
    /** Refreshes the send-code button, once a second while a wait runs. */
    public final Runnable ticker = new LoginActionRunnable(this, 1);

    /** The text shown for a PhoneValidator status other than 1 (valid). */
    public static int phoneErrorMessage(int status) {
        switch (status) {
            case 2: return R.string.login_phone_required;
            case 3: return R.string.login_phone_invalid;
            case 4: return R.string.login_phone_not_mobile;
            default: return R.string.login_phone_bad_international;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        session = new SessionManager(this);
        sessionStore = new SessionManager(this);
        api = CoachApiClient.getInstance(session);
        sendCodeState = new SmsCodeViewModel();
        sendCodeState.onReady = ticker;
        setContentView(R.layout.activity_login);
        phoneInput = findViewById(R.id.login_phone_input);
        codeInput = findViewById(R.id.login_code_input);
        sendCodeButton = findViewById(R.id.login_send_code_button);
        loginButton = findViewById(R.id.login_button);
        statusText = findViewById(R.id.login_status_text);
        setupViews();
        // The sign-in reply is taken only once the privacy policy and terms are accepted on this
        // device, so a visitor is asked for them first.
        if (RunShareHelper.needsConsentAccepted(this)) RunShareHelper.showPrivacyDialog(this, ticker);
    }

    @Override
    public void onDestroy() {
        // A reply that arrives after this is dropped by the request id checks.
        requestSeq++;
        sendCodeState.requestId++;
        sendCodeState.handler.removeCallbacks(ticker);
        super.onDestroy();
    }

    public final void setupViews() {
        findViewById(R.id.login_language_button).setOnClickListener(new LoginClickListener(this, 0));
        sendCodeButton.setOnClickListener(new LoginClickListener(this, 1));
        loginButton.setOnClickListener(new LoginClickListener(this, 2));
        findViewById(R.id.login_guest_button).setOnClickListener(new LoginClickListener(this, 4));
        String terms = getString(R.string.login_terms);
        String privacy = getString(R.string.login_privacy);
        String text = getString(R.string.login_agreement, terms, privacy);
        SpannableString agreement = new SpannableString(text);
        int t = text.indexOf(terms);
        int p = text.lastIndexOf(privacy);
        agreement.setSpan(new LegalLinkSpan(this, 0), t, t + terms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreement.setSpan(new LegalLinkSpan(this, 1), p, p + privacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView agreementText = findViewById(2131231281);
        agreementText.setText(agreement);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        refreshSmsButton();
    }

    public final boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    /** Clicks are taken only while the screen is alive. */
    public final boolean canSubmit() {
        return isActive();
    }

    /** The sign-in request id under the name the reply handler reads it by. */
    public final long getLoginToken() {
        return requestSeq;
    }

    /** From the agreement dialog: the terms are now accepted, so the box is ticked and the code sent. */
    public final void submitLogin(String phone, String deviceId, boolean accepted) {
        requestSmsCode(phone, deviceId, accepted);
    }

    /**
     * Asks the service to send a code to phone. Nothing is sent while a request runs, while the
     * server's Retry-After lasts, or within 30 s of the last code sent.
     */
    public final void requestSmsCode(String phone, String deviceId, boolean accepted) {
        if (!isActive()) return;
        if (accepted) {
            CheckBox agreement = findViewById(2131231280);
            if (agreement != null) agreement.setChecked(true);
        }
        SmsCodeViewModel state = sendCodeState;
        long now = SystemClock.elapsedRealtime();
        if (state.sending || now < state.lockUntil || state.expired && now < state.resendCooldown.deadline) return;
        state.sending = true;
        long requestId = ++state.requestId;
        refreshSmsButton();
        JSONObject body = new JSONObject();
        try {
            body.put("phone", phone);
            body.put("device_id", deviceId);
        } catch (JSONException ignored) { }
        api.postUnauthenticated("/auth/sms-send", body, new LoginResponseHandler(state, requestId,
                session.getUserId(), session, OnboardingDrafts.getUserDraftKey(session)));
    }

    /** Shows the send-code state: sending, the wait that is left, or the result of the last request. */
    public final void refreshSmsButton() {
        if (!isActive()) return;
        SmsCodeViewModel state = sendCodeState;
        long now = SystemClock.elapsedRealtime();
        long waitUntil = Math.max(state.lockUntil, state.expired ? state.resendCooldown.deadline : 0);
        if (state.sending) {
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(R.string.login_sending_code);
        } else if (now < waitUntil) {
            int seconds = HttpErrorParser.secondsUntil(waitUntil, now);
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(getString(state.lockUntil > now ? R.string.login_retry_in : R.string.login_resend_in, seconds));
            state.handler.removeCallbacks(ticker);
            state.handler.postDelayed(ticker, 1000L);
        } else {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(R.string.login_send_code);
        }
        if (!state.sending && state.requestId != state.shownRequestId) {
            state.shownRequestId = state.requestId;
            HttpErrorParser failure = state.failure;
            if (failure == null) {
                statusText.setText(R.string.login_code_sent);
            } else {
                switch (failure.statusCode) {
                    case 1: statusText.setText(R.string.login_code_busy); break;
                    case 2: statusText.setText(R.string.login_code_too_many); break;
                    case 3: statusText.setText(R.string.login_code_rejected); break;
                    case 4: statusText.setText(R.string.login_code_network); break;
                    default: statusText.setText(R.string.login_code_failed); break;
                }
            }
        }
    }
}
