/*
 * Builds a language picker screen entirely in code, with no layout XML: a vertical panel holding a
 * back button, a title, and a scrolling area with help text, a radio group of language choices and
 * a footnote. The activity's base context is wrapped with the app's chosen locale, so the strings
 * on this screen come out in that language. Each radio button carries a language code, and tapping
 * one hands that code to an ActionClickListener. Tags on the views give each part a fixed name
 * that can be looked up later.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import app.i18n.LanguageText;
import app.journey.ActionClickListener;
import views.ViewInsets;
import views.ViewRegistry;

import java.util.WeakHashMap;

public final class LanguageSettingsActivity145 extends AppCompatActivity {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // Wrapping the context here, before onCreate, is what makes getString calls on this screen
        // resolve in the app's chosen language rather than the device default.
        super.attachBaseContext(LanguageText.withAppLocale(newBase));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout panel = new LinearLayout(this);
        panel.setTag("language145_page");
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(getColor(2131034160));
        panel.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(16));
        // Window insets for the root panel are passed to this handler, built in mode 5 with the
        // activity as its target.
        MultiCallbackHandler insetsCallback = new MultiCallbackHandler(5, this);
        WeakHashMap views = ViewRegistry.views;
        ViewInsets.setOnApplyWindowInsetsListener(panel, insetsCallback);
        View back = RunShareHelper.makeButton(
                this, getString(2131823573), new UiActionRunnable(9, this));
        back.setTag("language145_back");
        panel.addView(back, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        View title = RunShareHelper.makeTextLine(
                this, 25, getString(2131823578));
        title.setTag("language145_title");
        panel.addView(title);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        // Height 0 with weight 1 makes the scroll area take all vertical space left after the back
        // button and title.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        View help = RunShareHelper.makeTextLine(
                this, 14, getString(2131823575));
        help.setTag("language145_help");
        content.addView(help);
        // Codes and labels are parallel arrays matched by index, so the two must stay the same
        // length and order; "system" is labelled with a localized string, while the others show
        // each language's own name.
        String[] codes = {"system", "zh", "ja", "en", "fr"};
        String[] labels = {
                getString(2131823576), "中文", "日本語", "English", "Français"
        };
        RadioGroup group = new RadioGroup(this);
        group.setTag("language145_choices");
        group.setOrientation(RadioGroup.VERTICAL);
        content.addView(group);
        // The saved language code decides which choice starts checked; if it matches none of the
        // five codes, no button is checked.
        String selected = LanguageText.getAppLanguage(this);
        for (int i = 0; i < codes.length; i++) {
            String language = codes[i];
            RadioButton choice = new RadioButton(this);
            // Each button needs a unique id for RadioGroup to keep only one choice checked at a
            // time.
            choice.setId(View.generateViewId());
            choice.setTag("language145_choice_" + language);
            choice.setText(labels[i]);
            choice.setTextColor(getColor(2131034925));
            choice.setTextSize(18.0F);
            choice.setGravity(Gravity.CENTER_VERTICAL);
            choice.setMinHeight(dpToPx(56));
            choice.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
            group.addView(choice, new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
            choice.setChecked(language.equals(selected));
            // The click listener carries the button's language code, built in mode 6 with this
            // activity.
            choice.setOnClickListener(new ActionClickListener(this, 6, language));
        }
        content.addView(RunShareHelper.makeTextLine(
                this, 13, getString(2131823577)));
        setContentView(panel);
    }

    /**
     * Converts density-independent pixels to device pixels with rounding; for example 20 dp at
     * density 2.75 gives Math.round(55.0) = 55 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
