/*
 * Routes each tap by the kind fixed at construction, casting the shared target to the type that
 * kind expects; a target of another type makes the cast throw ClassCastException. Kind 7 only
 * forwards the tap, kind 8 builds its dialog form on every tap, and all other kinds end in the
 * workout-list branch.
 */
package com.google.android.material.datepicker;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ui4.AchievementsFragment;
import app.ui4.ShoeListFragment;
import app.ui4.WorkoutListFragment;
import com.example.relay_apk.ui.GrowthActivity;
import com.example.relay_apk.ui.RunDialogClickListener;
import com.example.relay_apk.ui.WorkoutBuilderActivity;

/**
 * A click listener under its shrunk name; kind picks the target: 6 the achievements' growth centre
 * link, 7 the coach plan's stationary row (passes the tap on to its duration text), 8 the shoe
 * list's add card (the new-shoe form), 10 the workout list's new-workout button.
 */
public final class q_2 implements View.OnClickListener {
    public final int kind;
    /**
     * Kept untyped so one listener class serves four screens; its runtime type must match kind.
     */
    public final Object target;

    public q_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 6: {
                AchievementsFragment fragment = (AchievementsFragment) target;
                fragment.S(new Intent(fragment.O(), GrowthActivity.class));
                return;
            }
            case 7:
                ((View) target).performClick();
                return;
            case 8: {
                ShoeListFragment fragment = (ShoeListFragment) target;
                LinearLayout form = new LinearLayout(fragment.O());
                form.setOrientation(LinearLayout.VERTICAL);
                int pad = fragment.dpToPx(20.0F);
                form.setPadding(pad, fragment.dpToPx(8.0F), pad, 0);
                EditText name = field(fragment, form, "名称", InputType.TYPE_CLASS_TEXT);
                EditText brand = field(fragment, form, "品牌（可选）", InputType.TYPE_CLASS_TEXT);
                EditText model = field(fragment, form, "型号（可选）", InputType.TYPE_CLASS_TEXT);
                // The decimal flag lets input such as 650.5 through; the field may still be left
                // empty.
                EditText retire = field(fragment, form, "退役里程 km（默认 800）",
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // The save handler receives the fields as name, retire, brand, model, which is not
                // their on-screen order; the cancel button has no listener, so it only closes the
                // dialog.
                new AlertDialog.Builder(fragment.O())
                        .setTitle(LanguageStrings.localize(LanguageText.app, "添加跑鞋"))
                        .setView(form)
                        .setPositiveButton(LanguageStrings.localize(LanguageText.app, "保存"),
                                new RunDialogClickListener(fragment, name, retire, brand, model, 2))
                        .setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null)
                        .show();
                return;
            }
            // Reached for kind 10 and for any other kind without its own case.
            default: {
                WorkoutListFragment fragment = (WorkoutListFragment) target;
                fragment.S(new Intent(fragment.O(), WorkoutBuilderActivity.class));
            }
        }
    }

    /**
     * Each call appends one single-line, full-width field, so the call order sets the order on
     * screen.
     */
    private static EditText field(ShoeListFragment fragment, LinearLayout form, String hint, int inputType) {
        EditText field = new EditText(fragment.O());
        field.setHint(LanguageStrings.localize(LanguageText.app, hint));
        field.setInputType(inputType);
        field.setSingleLine(true);
        form.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }
}
