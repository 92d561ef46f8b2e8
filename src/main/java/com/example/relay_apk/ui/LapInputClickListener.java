/*
 * Dialog button handler that reads the lap field and passes it to RunActivity.applyRouteCommand
 * with the route rule and code, then shows the returned message.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.i18n.LanguageStrings;
import app.relay.Utils;
import app.workout.RouteControlTarget;

public final class LapInputClickListener implements DialogInterface.OnClickListener {
    public final RunActivity activity;
    public final EditText lapInput;
    public final int mode;
    public final RouteControlTarget rule;
    public final String routeCode;

    public LapInputClickListener(RunActivity runActivity, EditText editText, int i, RouteControlTarget routeControlTarget, String str) {
        this.activity = runActivity;
        this.lapInput = editText;
        this.mode = i;
        this.rule = routeControlTarget;
        this.routeCode = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        RunActivity activity = this.activity;
        String input = Utils.readText(lapInput);
        String result = activity.applyRouteCommand(
                this.mode == 1 ? Utils.concat3("\u603b\u5171", input, "\u5708") : input, rule, routeCode);
        // A null result means no route command was recognised, so a localized fallback message is
        // shown.
        activity.showMessage(result == null
                ? LanguageStrings.localize(activity, "\u672a\u8bc6\u522b\u8def\u7ebf\u64cd\u4f5c\uff0c\u8bf7\u660e\u786e\u5708\u6570\u6216\u9009\u62e9\u6298\u8fd4")
                : result);
    }
}
