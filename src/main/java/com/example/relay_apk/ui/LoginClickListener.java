/*
 * Handles clicks on the login screen, with one LoginActivity action per instance: opening language
 * settings, requesting an SMS code, verifying the code, showing a toast, or signing in as a local
 * guest. It reads and writes the activity's views and fields directly (phoneInput, codeInput, both
 * buttons, agreementDialog, requestSeq, session, api), so these must be set up before any click
 * arrives. Phone text goes through AppUtils.parsePhone. A position of 1 is treated as valid, and
 * any other value becomes an error message through LoginActivity.phoneErrorMessage. Sending and
 * verifying both depend on the agreement checkbox.
 */
package com.example.relay_apk.ui;

import android.app.Dialog;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ui.dialog.DialogBuilder;
import app.backup.AppUtils;
import app.intercom.CallbackDispatcher;
import app.relay.Utils;
import app.session.JsonParser;
import app.session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handlers of the login screen, selected by action.
 */
public final class LoginClickListener implements View.OnClickListener {
    public final int action;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                activity.startActivity(new Intent(activity, LanguageSettingsActivity145.class));
                break;
            case 1:
                // Nothing happens unless a send-code state exists, the activity allows submitting
                // and the send button is enabled, so taps while the button is disabled are
                // dropped.
                if (activity.sendCodeState != null && activity.canSubmit() && activity.sendCodeButton.isEnabled()) {
                    JsonParser check = AppUtils.parsePhone(activity.phoneInput.getText().toString());
                    int status = check.position;
                    if (status == 1) {
                        activity.phoneInput.setError(null);
                        // If the agreement checkbox is absent from the layout, this action does
                        // nothing further. The login and guest paths instead treat a missing
                        // checkbox as agreed.
                        CompoundButton agreement = (CheckBox) activity.findViewById(2131231280);
                        if (agreement != null) {
                            boolean checked = agreement.isChecked();
                            String phone = check.source;
                            if (checked) {
                                activity.requestSmsCode(phone, activity.session.getDeviceId(), false);
                            } else {
                                Dialog shown = activity.agreementDialog;
                                // Only one agreement dialog exists at a time: a dialog that is
                                // still showing blocks building another, while a dismissed one is
                                // replaced.
                                if (shown == null || !shown.isShowing()) {
                                    String deviceId = activity.session.getDeviceId();
                                    TextView agreementText = (TextView) activity.findViewById(2131231281);
                                    // The dialog body reuses the on-screen agreement text when
                                    // that view exists, and falls back to a string resource
                                    // otherwise.
                                    CharSequence message = agreementText == null ? activity.getString(2131820611)
                                            : agreementText.getText();
                                    DialogBuilder builder = new DialogBuilder(activity);
                                    builder.setTitle(2131824483);
                                    ((androidx.appcompat.app.e_2) builder.target).f = message;
                                    builder.setNegativeButton(2131824480, null);
                                    // The positive button's handler receives the validated phone
                                    // and the device id captured now, so the input is not parsed
                                    // again there.
                                    builder.setPositiveButton(2131824479, new DialogClickHandler2(activity, phone, deviceId, 3));
                                    androidx.appcompat.app.i dialog = builder.buildDialog();
                                    activity.agreementDialog = dialog;
                                    // The dismiss listener is given the dialog itself along with
                                    // the activity.
                                    dialog.setOnDismissListener(new DismissListener(activity, 1, dialog));
                                    // The message view is looked up only after show(), because an
                                    // AlertDialog creates its content views when it is first
                                    // shown. An earlier lookup would give null and leave the links
                                    // inert.
                                    dialog.show();
                                    // 协议文本里的链接可点击
                                    TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                                    if (messageView != null) {
                                        messageView.setMovementMethod(LinkMovementMethod.getInstance());
                                    }
                                }
                            }
                        }
                    } else {
                        // Status values other than 1 are mapped to a message resource, and focus
                        // returns to the phone field.
                        activity.phoneInput.setError(activity.getString(LoginActivity.phoneErrorMessage(status)));
                        activity.phoneInput.requestFocus();
                    }
                }
                break;
            case 2:
                // Unlike sending, login is not blocked by a missing agreement checkbox. Only an
                // unchecked one shows the reminder toast.
                if (activity.canSubmit() && activity.loginButton.isEnabled()) {
                    CompoundButton agreement = (CheckBox) activity.findViewById(2131231280);
                    if (agreement != null && !agreement.isChecked()) {
                        Toast.makeText(activity, 2131820611, Toast.LENGTH_SHORT).show();
                    } else {
                        JsonParser check = AppUtils.parsePhone(activity.phoneInput.getText().toString());
                        String code = Utils.readText(activity.codeInput);
                        int status = check.position;
                        if (status == 1) {
                            // An empty verification code is rejected locally, before any request
                            // is built.
                            if (code.isEmpty()) {
                                activity.codeInput.setError(activity.getString(2131820578));
                                activity.codeInput.requestFocus();
                            } else {
                                String phone = check.source;
                                activity.phoneInput.setError(null);
                                activity.codeInput.setError(null);
                                // Disabling the login button before posting makes repeated taps
                                // fail the isEnabled check above until something enables it again.
                                activity.loginButton.setEnabled(false);
                                activity.loginButton.setText(2131820600);
                                // requestSeq += 1 yields the incremented value. For example, 4
                                // becomes 5, and 5 is the id handed to the callback together with
                                // the phone.
                                long requestId = activity.requestSeq += 1L;
                                JSONObject body = new JSONObject();
                                try {
                                    body.put("phone", phone);
                                    body.put("code", code);
                                    body.put("accepted_privacy_v", 7);
                                    body.put("accepted_terms_v", 5);
                                } catch (JSONException ignored) { }
                                // The callback is built with the request id, the phone and action
                                // 7.
                                activity.api.postUnauthenticated("/auth/sms-verify", body, new CallbackDispatcher(activity, requestId, phone, 7));
                            }
                        } else {
                            activity.phoneInput.setError(activity.getString(LoginActivity.phoneErrorMessage(status)));
                            activity.phoneInput.requestFocus();
                        }
                    }
                }
                break;
            case 3:
                Toast.makeText(activity, 2131820613, Toast.LENGTH_SHORT).show();
                break;
            default: {
                CompoundButton agreement = (CheckBox) activity.findViewById(2131231280);
                if (agreement != null && !agreement.isChecked()) {
                    Toast.makeText(activity, 2131820611, Toast.LENGTH_SHORT).show();
                } else {
                    SessionManager session = activity.session;
                    // The guest account is written while holding SessionManager.LOCK, so it does
                    // not interleave with other code synchronizing on that lock.
                    synchronized (SessionManager.LOCK) {
                        session.saveAccount("guest-local", 0L, "游客");
                    }
                    Toast.makeText(activity, 2131820582, Toast.LENGTH_LONG).show();
                    activity.startActivity(new Intent(activity, MainShellActivity.class));
                    // Finishing removes the login screen from the back stack, so Back from the
                    // main shell does not return here.
                    activity.finish();
                }
                break;
            }
        }
    }
}
