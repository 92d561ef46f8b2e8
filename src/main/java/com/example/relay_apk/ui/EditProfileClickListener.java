/*
 * Handles every tap on the profile editing screen with one listener type. The actionId given to
 * the constructor picks what a tap does. Small actions toggle the height and weight pickers, set
 * the gender code, close the screen, show a hint, or hand off to the body profile wizard. The save
 * action runs only once the profile has loaded and no load or save is in flight. It copies the
 * form into a JSON body, locks the form and save button, and sends a PATCH to /me with a
 * DispatchingCallback built from the activity, the load token, the account id and the button.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.DispatchingCallback;
import app.session.Account;

import org.json.JSONObject;

public final class EditProfileClickListener implements View.OnClickListener {
    /**
     * Branch selector: 0 height picker, 1 weight picker, 2 to 4 gender M, F and NA, 5 close, 6
     * save, 7 hint toast; any other value opens the wizard.
     */
    public final int actionId;

    public final EditProfileActivity activity;

    public EditProfileClickListener(EditProfileActivity editProfileActivity, int i) {
        this.actionId = i;
        this.activity = editProfileActivity;
    }

    @Override
    public final void onClick(View view) {
        // 8 is View.GONE and 0 is View.VISIBLE. Cases 0 and 1 start from GONE and switch to
        // VISIBLE only when the picker is not visible, so a tap hides a visible picker and shows a
        // hidden one.
        int i = 8;
        switch (this.actionId) {
            case 0:
                EditProfileActivity editProfileActivity = this.activity;
                int i2 = EditProfileActivity.REQUEST_NONE;
                if (editProfileActivity.heightPicker.getVisibility() != 0) {
                    i = 0;
                }
                editProfileActivity.heightPicker.setVisibility(i);
                // The opposite picker is hidden on each tap, so at most one picker is open
                // afterwards.
                editProfileActivity.weightPicker.setVisibility(8);
                return;
            case 1:
                EditProfileActivity editProfileActivity2 = this.activity;
                int i3 = EditProfileActivity.REQUEST_NONE;
                if (editProfileActivity2.weightPicker.getVisibility() != 0) {
                    i = 0;
                }
                editProfileActivity2.weightPicker.setVisibility(i);
                editProfileActivity2.heightPicker.setVisibility(8);
                return;
            case 2:
                int i4 = EditProfileActivity.REQUEST_NONE;
                this.activity.setGender("M");
                return;
            case 3:
                int i5 = EditProfileActivity.REQUEST_NONE;
                this.activity.setGender("F");
                return;
            case 4:
                int i6 = EditProfileActivity.REQUEST_NONE;
                this.activity.setGender("NA");
                return;
            case 5:
                int i7 = EditProfileActivity.REQUEST_NONE;
                this.activity.finish();
                return;
            case 6:
                EditProfileActivity editProfileActivity5 = this.activity;
                boolean loaded = editProfileActivity5.loaded;
                // Until loaded is set, a save tap retries loading instead, since there is no
                // profile to patch yet.
                if (!loaded) {
                    editProfileActivity5.loadProfile();
                } else if (loaded && !editProfileActivity5.loading && !editProfileActivity5.saving) {
                    if (!editProfileActivity5.isSessionValid()) {
                        editProfileActivity5.finish();
                    } else {
                        // Optional fields are only sent when filled in.
                        JSONObject jSONObject = new JSONObject();
                        try {
                            String nickname = editProfileActivity5.nicknameInput.getText().toString().trim();
                            if (!nickname.isEmpty()) {
                                jSONObject.put("nickname", nickname);
                            }
                            jSONObject.put("gender", editProfileActivity5.gender);
                            String height = editProfileActivity5.heightInput.getText().toString().trim();
                            if (!height.isEmpty()) {
                                // A value like "17o" makes parseDouble throw. The catch below
                                // reports it and returns before any UI state changes, so the form
                                // stays editable.
                                jSONObject.put("height_cm", Double.parseDouble(height));
                            }
                            String weight = editProfileActivity5.weightInput.getText().toString().trim();
                            if (!weight.isEmpty()) {
                                jSONObject.put("weight_kg", Double.parseDouble(weight));
                            }
                            String restingHr = editProfileActivity5.restingHrInput.getText().toString().trim();
                            if (!restingHr.isEmpty()) {
                                jSONObject.put("resting_hr", Integer.parseInt(restingHr));
                            }
                            String maxHr = editProfileActivity5.maxHrInput.getText().toString().trim();
                            if (!maxHr.isEmpty()) {
                                jSONObject.put("max_hr", Integer.parseInt(maxHr));
                            }
                            // City is sent even when blank, as an empty string, unlike the numeric
                            // fields.
                            jSONObject.put("city", editProfileActivity5.cityInput.getText().toString().trim());
                            jSONObject.put("share_location", editProfileActivity5.shareLocationSwitch.isChecked());
                        } catch (Exception e) {
                            // Catches number parse failures and JSON errors alike. 0 is
                            // Toast.LENGTH_SHORT, and the exception message is appended to the
                            // localized prefix.
                            Toast.makeText(editProfileActivity5, LanguageStrings.localize(LanguageText.app, "格式不对: ") + e.getMessage(), 0).show();
                            return;
                        }
                        TextView saveButton = (TextView) editProfileActivity5.findViewById(2131231006);
                        // saving is set before the request is sent, so the guard above rejects
                        // later taps while it stays true.
                        editProfileActivity5.saving = true;
                        editProfileActivity5.setFormEnabled(false);
                        saveButton.setEnabled(false);
                        saveButton.setText(LanguageStrings.localize(LanguageText.app, "保存中…"));
                        // The load token and account id are read now and passed to the callback,
                        // so it holds the values from the moment of sending.
                        long seq = editProfileActivity5.loadToken;
                        Account account = editProfileActivity5.account;
                        long accountId = account.id;
                        editProfileActivity5.api.patchWithOwner("/me", jSONObject, accountId, account.token, new DispatchingCallback(editProfileActivity5, seq, accountId, saveButton, 1));
                    }
                }
                return;
            case 7:
                EditProfileActivity editProfileActivity3 = this.activity;
                int i8 = EditProfileActivity.REQUEST_NONE;
                // 1 is Toast.LENGTH_LONG, for the longer hint text.
                Toast.makeText(editProfileActivity3, LanguageStrings.localize(LanguageText.app, "Garmin 档案暂不能自动读取，请手动填写最大心率；手表单次数据不会覆盖它。"), 1).show();
                return;
            default:
                int i9 = EditProfileActivity.REQUEST_NONE;
                EditProfileActivity editProfileActivity4 = this.activity;
                // With an invalid session the screen just closes. Otherwise the wizard starts and
                // this screen finishes, so Back does not return to it.
                if (!editProfileActivity4.isSessionValid()) {
                    editProfileActivity4.finish();
                    return;
                } else {
                    editProfileActivity4.startActivity(new Intent(editProfileActivity4, BodyProfileWizardActivity.class));
                    editProfileActivity4.finish();
                    return;
                }
        }
    }
}
