/*
 * Runs one of four actions on a bike record, chosen by an integer kind. 0 opens the edit dialog, 1
 * builds and shows a tire record form, 2 shows the tire history, and any other value asks to
 * confirm deletion. The form and the delete confirmation both require activity.checkSession() to
 * pass first. Their button handling is handed to show listeners that receive the dialog, the input
 * views and the bike.
 */
package com.example.relay_apk.ui;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

import org.json.JSONObject;

public final class BikeActionTask implements Runnable {
    /**
     * Selects the branch in run(); any value outside 0 to 2 falls through to the delete
     * confirmation.
     */
    public final int kind;
    public final BikesActivity activity;
    public final JSONObject bike;

    public BikeActionTask(BikesActivity activity, JSONObject bike, int n) {
        this.kind = n;
        this.activity = activity;
        this.bike = bike;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                this.activity.showEditDialog(this.bike);
                return;
            }
            case 1: {
                BikesActivity activity = this.activity;
                JSONObject bike = this.bike;
                // A failed session check returns without building or showing any dialog.
                if (!activity.checkSession()) return;
                LinearLayout form = activity.createFormLayout();
                TextView disclaimer = RunShareHelper.makeTextLine(activity, 13, LanguageStrings.localize(LanguageText.app, "记录当前实测情况，不提供胎压建议。未测的前胎或后胎请留空。"));
                form.addView(disclaimer);
                Spinner typeSpinner = activity.createSpinnerRow(form, "记录类型", BikesActivity.SERVICE_TYPES, 0);
                Spinner pUnit = activity.createSpinnerRow(form, "压力单位（按所选单位填写）", new String[]{"psi", "bar"}, 0);
                EditText pF = activity.createEditRow(12, form, "前胎压力（可留空）", "", true);
                EditText pR = activity.createEditRow(12, form, "后胎压力（可留空）", "", true);
                // One-element array handed to UnitSpinnerListener as mutable state shared across
                // selection callbacks. It starts at 0, matching the unit spinner's initial
                // selection of psi.
                int[] lastUnitIndex = new int[]{0};
                pUnit.setOnItemSelectedListener(new UnitSpinnerListener(activity, lastUnitIndex, pF, pR));
                Spinner sF = activity.createSpinnerRow(form, "前胎状态", BikesActivity.CONDITION_LABELS, 0);
                Spinner sR = activity.createSpinnerRow(form, "后胎状态", BikesActivity.CONDITION_LABELS, 0);
                EditText eMil = activity.createEditRow(16, form, "检查时累计里程（km）", BikesActivity.formatSeconds(bike.optLong("current_m")), true);
                EditText eNote = activity.createEditRow(1000, form, "记录备注（可留空）", "", false);
                TextView tNow = RunShareHelper.makeTextLine(activity, 13, LanguageStrings.localize(LanguageText.app, "记录时间为首次提交时的本机时间。"));
                form.addView(tNow);
                AlertDialog dlg = activity.createDialog(form, bike.optString("name") + " \u00b7 车胎记录");
                // Mutable one-element slot, initially null, shared with the show listener for the
                // lifetime of this dialog.
                JSONObject[] client = new JSONObject[]{null};
                // Buttons are bound in the show listener because AlertDialog.getButton only
                // returns views once the dialog is shown. The listener gets every input and
                // spinner so it can read the form.
                dlg.setOnShowListener(new TireRecordDialogShowListener(pF, pR, eMil, eNote, form, typeSpinner, pUnit, sF, sR, tNow, dlg, activity, bike, client));
                dlg.show();
                return;
            }
            case 2: {
                this.activity.showTireHistory(this.bike);
                return;
            }
            default: {
                BikesActivity activity = this.activity;
                JSONObject bike = this.bike;
                if (!activity.checkSession()) return;
                DialogBuilder builder = new DialogBuilder(activity);
                String title = LanguageStrings.localize(LanguageText.app, "删除「") + bike.optString("name") + "」？";
                ((androidx.appcompat.app.e_2) builder.params).d = title;
                String message = LanguageStrings.localize(LanguageText.app, "爱车资料及其车胎历史将从账号中删除，运动记录保留。此操作无法撤销。");
                ((androidx.appcompat.app.e_2) builder.params).f = message;
                // Both buttons get null listeners here. Positive handling is left to
                // DialogShowListener4, which receives the activity, dialog, bike and selector 1
                // once the dialog is shown.
                builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "保留"), null);
                builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "删除"), null);
                Dialog dlg = builder.create();
                activity.dialogs.add(dlg);
                dlg.setOnShowListener(new DialogShowListener4(activity, dlg, bike, 1));
                dlg.show();
                return;
            }
        }
    }
}
