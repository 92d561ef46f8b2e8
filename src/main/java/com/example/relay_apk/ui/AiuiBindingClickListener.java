/*
 * Handles the clicks on the binding screen, each one an action picked by the code passed in at
 * construction. The actions close the screen, reload the bindings, open login, or submit a new
 * binding. A submit first checks login, the activity's canBind flag and the stored binding, and
 * only then validates the typed ID. After that it puts the activity in its loading state, bumps
 * the generation counter and builds a JSON claim request. The API client sends that request, and
 * the result goes to an AiuiBindingCallback that carries that generation and the current user id.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import aiui.util.BindingSupport;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.ClaimCallback;
import app.session.CoachApiClient;
import app.session.OwnerSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each button gets its own instance, and the action code fixed in the constructor picks the branch
 * in onClick.
 */
public final class AiuiBindingClickListener implements View.OnClickListener {
    public final int action;
    public final AiuiBindingActivity activity;

    public AiuiBindingClickListener(AiuiBindingActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AiuiBindingActivity activity = this.activity;
        switch (this.action) {
            case 0:
                int i = AiuiBindingActivity.INITIAL_STATE;
                activity.finish();
                return;
            case 1:
                int i2 = AiuiBindingActivity.INITIAL_STATE;
                activity.loadBindings(false);
                return;
            case 2:
                // A submit click does nothing at all while activity.loading is set, so no second
                // request starts during a running one.
                if (!activity.loading) {
                    if (!activity.isLoggedIn()) {
                        activity.statusText.setText(LanguageStrings.localize(LanguageText.current,
                                "\u8bf7\u5148\u767b\u5f55\u8d26\u53f7\uff0c\u518d\u7ed1\u5b9a\u773c\u955c\u667a\u80fd\u4f53"));
                    } else if (!activity.canBind) {
                        activity.statusText.setText(LanguageStrings.localize(LanguageText.current,
                                "\u672c APK \u5df2\u6709\u7ed1\u5b9a\u8bb0\u5f55\uff0c\u8bf7\u5148\u7533\u8bf7\u89e3\u7ed1\u5e76\u7b49\u5f85\u5ba1\u6838"));
                    } else if (activity.bindingStore.readBinding().index != 1) {
                        activity.canBind = false;
                        activity.bindingPanel.setVisibility(8);
                        activity.statusText.setText(LanguageStrings.localize(LanguageText.current,
                                "\u672c APK \u5df2\u7ed1\u5b9a\u4e00\u4e2a AIUI ID\uff0c\u8bf7\u767b\u5f55\u539f\u8d26\u53f7\u7533\u8bf7\u89e3\u7ed1"));
                    } else {
                        // The ID is normalized before it is validated, and again when it goes into
                        // the request. The field is rewritten with the formatted form only after
                        // the ID passes validation.
                        String aiuiId = BindingSupport.normalizeId(activity.idInput.getText().toString());
                        if (!BindingSupport.isValidId(aiuiId)) {
                            // An invalid ID puts an error on the field and moves focus there. No
                            // loading state or request is started.
                            activity.idInput.setError("\u8bf7\u8f93\u5165 8 \u4f4d AIUI ID\uff08\u9700\u540c\u65f6\u5305\u542b\u5b57\u6bcd\u548c\u6570\u5b57\uff09");
                            activity.idInput.requestFocus();
                        } else {
                            activity.idInput.setText(BindingSupport.formatId(aiuiId));
                            // The soft keyboard is hidden only when a view has focus and the input
                            // method service is available.
                            View currentFocus = activity.getCurrentFocus();
                            if (currentFocus != null) {
                                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                                if (inputMethodManager != null) {
                                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                                }
                            }
                            activity.setLoading("\u6b63\u5728\u9a8c\u8bc1 AIUI ID \u4e0e\u8bbe\u5907\u72b6\u6001\u2026", true);
                            // The generation is pre-incremented, so each submit gets a new id. The
                            // callback gets this id together with the user id read at submit time.
                            long requestId = ++activity.generation;
                            long userId = activity.auth.getUserId();
                            CoachApiClient apiClient = activity.bindingService;
                            String alias = activity.deviceNameInput.getText().toString();
                            AiuiBindingCallback callback = new AiuiBindingCallback(activity, requestId, userId, 0);
                            OwnerSession owner = apiClient.getAuthenticatedOwner();
                            // With no authenticated owner, the callback gets an error at once and
                            // no request is built.
                            if (owner == null) {
                                callback.onError("authenticated owner unavailable");
                            } else {
                                JSONObject request = new JSONObject();
                                try {
                                    request.put("aiui_id", BindingSupport.normalizeId(aiuiId));
                                    // Alias is trimmed and capped at 32 characters, with a default when blank
                                    String agentAlias;
                                    // For example, "  Lane 3  " is sent as "Lane 3", and a blank
                                    // or null alias is replaced by the fixed default.
                                    if (alias != null && !alias.trim().isEmpty()) {
                                        agentAlias = alias.trim();
                                        if (agentAlias.length() > 32) {
                                            agentAlias = agentAlias.substring(0, 32);
                                        }
                                    } else {
                                        agentAlias = "SmartRun";
                                    }
                                    request.put("agent_alias", agentAlias);
                                } catch (JSONException e) {
                                    callback.onError("bad request: " + e.getMessage());
                                    return;
                                }
                                // The claim is not sent straight away. ensureAuthorized runs
                                // first, and the ClaimCallback holds the client, owner, request
                                // and result callback for the step after it.
                                apiClient.ensureAuthorized(owner, new ClaimCallback(apiClient, owner, request, callback));
                            }
                        }
                    }
                }
                return;
            // Login opens with the extra open_aiui_binding_after_login set to true. This screen is
            // finished so it does not stay in the back stack behind login.
            case 3:
                int i3 = AiuiBindingActivity.INITIAL_STATE;
                activity.getClass();
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("open_aiui_binding_after_login", true);
                activity.startActivity(intent);
                activity.finish();
                return;
            case 4:
                int i4 = AiuiBindingActivity.INITIAL_STATE;
                activity.loadBindings(false);
                return;
            // Action 1, action 4 and any unlisted code all reload the bindings with the same false
            // argument.
            default:
                int i5 = AiuiBindingActivity.INITIAL_STATE;
                activity.loadBindings(false);
                return;
        }
    }
}
