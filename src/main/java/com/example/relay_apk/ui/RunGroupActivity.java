/*
 * Builds a run-group screen entirely in code and starts loading the user's groups as soon as it is
 * created. onCreate stacks a close link, a title, a description, a create/join button row, a
 * section header and an empty container inside a scrolling vertical column. Clicks go to
 * RunGroupClickListener instances that differ only by action number. loadGroups puts a loading
 * line into groupListContainer and requests /groups through groupApi with a RunGroupCallback.
 * showMessage replaces that container's content with a single line of text. Sizes are given in dp
 * and converted by dp().
 */
package com.example.relay_apk.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.relay_apk.R;

import compat.ColorResolver;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.CoachApiClient;
import app.session.SessionManager;

/*
 * 跑团页：通过 /groups 加载「我的跑团」列表。
 */
public class RunGroupActivity extends AppCompatActivity {
    public static final int DEFAULT_MODE = 0;
    public CoachApiClient groupApi;
    public LinearLayout groupListContainer;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API client comes from CoachApiClient.getInstance with a fresh SessionManager for
        // this activity. loadGroups at the end of onCreate relies on it being set.
        groupApi = CoachApiClient.getInstance(new SessionManager(this));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ColorResolver.getColor(this, R.color.fpsr_bg));

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Padding goes through dp, so at density 2.0 the sides get 40 px, the top 100 px and the
        // bottom 80 px.
        box.setPadding(dp(20), dp(50), dp(20), dp(40));
        scroll.addView(box);

        // 顶部：关闭
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView close = new TextView(this);
        close.setText(LanguageStrings.localize(LanguageText.app, "‹ 关闭"));
        close.setTextColor(ColorResolver.getColor(this, R.color.fpsr_accent));
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // The close link, the create button and the join button use actions 0, 1 and 2 of
        // RunGroupClickListener.
        close.setOnClickListener(new RunGroupClickListener(this, 0));
        top.addView(close);
        box.addView(top);

        TextView title = new TextView(this);
        title.setText(LanguageStrings.localize(LanguageText.app, "跑团 / 教练"));
        title.setTextColor(ColorResolver.getColor(this, R.color.fpsr_text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setTypeface(null, Typeface.BOLD);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the title spans the column width and is as
        // tall as its text.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
        titleLp.topMargin = dp(20);
        titleLp.bottomMargin = dp(4);
        box.addView(title, titleLp);

        TextView desc = new TextView(this);
        desc.setText(LanguageStrings.localize(LanguageText.app, "教练看学员实时数据 · 跑友互相 cheering"));
        desc.setTextColor(ColorResolver.getColor(this, R.color.fpsr_hint));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(-1, -2);
        descLp.bottomMargin = dp(20);
        box.addView(desc, descLp);

        // 两个操作按钮
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        TextView createBtn = createButton(LanguageStrings.localize(LanguageText.app, "+ 创建跑团"), true);
        createBtn.setOnClickListener(new RunGroupClickListener(this, 1));
        TextView joinBtn = createButton(LanguageStrings.localize(LanguageText.app, "用邀请码加入"), false);
        joinBtn.setOnClickListener(new RunGroupClickListener(this, 2));
        // Both buttons get width 0 and weight 1, so they split the row equally around the fixed 10
        // dp spacer.
        actions.addView(createBtn, new LinearLayout.LayoutParams(0, -2, 1f));
        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(dp(10), 1));
        actions.addView(spacer);
        actions.addView(joinBtn, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(-1, -2);
        actionsLp.bottomMargin = dp(24);
        box.addView(actions, actionsLp);

        // 跑团列表
        TextView listTitle = new TextView(this);
        listTitle.setText(LanguageStrings.localize(LanguageText.app, "我的跑团"));
        listTitle.setTextColor(ColorResolver.getColor(this, R.color.fpsr_hint));
        listTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        listTitle.setTypeface(null, Typeface.BOLD);
        listTitle.setLetterSpacing(0.1f);
        LinearLayout.LayoutParams ltLp = new LinearLayout.LayoutParams(-1, -2);
        ltLp.bottomMargin = dp(10);
        box.addView(listTitle, ltLp);

        // The container is kept in a field because loadGroups and showMessage rebuild only its
        // children, leaving the rest of the page as built here.
        groupListContainer = new LinearLayout(this);
        groupListContainer.setOrientation(LinearLayout.VERTICAL);
        box.addView(groupListContainer, new LinearLayout.LayoutParams(-1, -2));

        setContentView(scroll);
        // Loading starts after setContentView, so the loading line appears inside the already
        // attached layout.
        loadGroups();
    }

    public final int dp(float v) {
        // Rounds rather than truncates: at density 2.75, dp(20) is 55 and dp(14) is 38.5, rounded
        // to 39.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    public final void loadGroups() {
        // Old rows are removed first, so calling loadGroups again shows a single loading line
        // instead of appending to the previous list.
        groupListContainer.removeAllViews();
        TextView loading = new TextView(this);
        loading.setText(LanguageStrings.localize(LanguageText.app, "加载中…"));
        loading.setTextColor(ColorResolver.getColor(this, R.color.fpsr_hint));
        loading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        groupListContainer.addView(loading);

        // The request only starts here. The callback, which holds this activity and action 0,
        // receives the result later.
        groupApi.getUnauthenticatedResult("/groups", new RunGroupCallback(this, 0));
    }

    public final TextView createButton(String text, boolean primary) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setGravity(Gravity.CENTER);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setPadding(dp(10), dp(14), dp(10), dp(14));
        // Each button gets its own GradientDrawable with 14 dp corners, so changing one button's
        // background color does not affect the other.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        if (primary) {
            bg.setColor(ColorResolver.getColor(this, R.color.fpsr_accent));
            btn.setTextColor(Color.WHITE);
        } else {
            // Secondary buttons use a fixed opaque dark gray fill with accent-colored text, the
            // reverse of the primary style's accent fill and white text.
            bg.setColor(0xFF2A2A2D);
            btn.setTextColor(ColorResolver.getColor(this, R.color.fpsr_accent));
        }
        btn.setBackground(bg);
        // Focusable is set explicitly because a plain TextView is not focusable by default.
        btn.setClickable(true);
        btn.setFocusable(true);
        return btn;
    }

    public final void showMessage(String text) {
        // Clears whatever the container held, whether the loading line or group rows, and leaves
        // exactly one hint-colored line.
        groupListContainer.removeAllViews();
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(ColorResolver.getColor(this, R.color.fpsr_hint));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        groupListContainer.addView(tv);
    }
}
