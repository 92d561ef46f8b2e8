/*
 * Builds the workout screen entirely in code inside one container. It holds a header and a
 * clickable row per built-in preset, then a header and a card per saved workout (or a placeholder
 * line when none exist), then a trailing add button. refresh() clears and rebuilds everything from
 * RunUploads on each call, so it needs onViewCreated to have bound myListContainer first. Clicks
 * and long presses go to listener objects that receive this fragment plus the row's preset or
 * workout, and every size passes through dp() so it scales with screen density.
 */
package app.ui4;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import compat.ColorResolver;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.relay.Utils;
import app.upload.RunUploads;

import com.example.relay_apk.R;
import com.example.relay_apk.workouts.WorkoutStore;

import java.util.List;
import java.util.Locale;

/**
 * 训练列表：推荐模板 + 我的自定义训练。
 *
 *  - 推荐模板：点击一键添加
 *  - 我的自定义训练：卡片展示 + 长按删除 + 段落色块 + 预计时长
 *  - 列表末尾"+ 新建训练"按钮
 */
public class WorkoutListFragment extends androidx.fragment.app.u_2 {

    /**
     * Inflates without attaching (false), because the fragment framework adds the returned view to
     * c itself.
     */
    @Override
    public final View onCreateView(LayoutInflater i,
                                   ViewGroup c,
                                   Bundle b) {
        return i.inflate(R.layout.workouts_list, c, false);
    }

    /**
     * Bound in onViewCreated; refresh writes into it, so calling refresh before then meets a null
     * field.
     */
    public LinearLayout myListContainer;
    /**
     * Hidden at the start of each refresh; the no-workouts message is a TextView added inside the
     * container instead.
     */
    public TextView emptyText;

    @Override
    public final void onViewCreated(View v, Bundle bundle) {
        TextView title = v.findViewById(R.id.workouts_title);
        // These views are looked up once and kept in fields so each refresh can reuse them.
        myListContainer = v.findViewById(R.id.workouts_my_list);
        emptyText = v.findViewById(R.id.workouts_empty);
        title.setText(LanguageStrings.localize(LanguageText.app, "自定义训练 · 长按删除"));
    }

    // 生命周期回调中重建整个列表
    @Override
    public final void E() {
        G = true;
        refresh();
    }

    /**
     * Rounds to whole pixels; at density 2.75, dp(14) = round(38.5) = 39 and dp(4) = 11.
     */
    public final int dp(float v) {
        return Math.round(v * p().getDisplayMetrics().density);
    }

    public final void refresh() {
        // Clearing first makes refresh repeatable: each call rebuilds from current data instead of
        // appending duplicate rows.
        myListContainer.removeAllViews();
        emptyText.setVisibility(View.GONE);

        // 模板区
        myListContainer.addView(makeHeader(LanguageStrings.localize(LanguageText.app, "推荐模板 · 点击一键添加")));
        // Each preset becomes one clickable row made of an emoji, a name and description column,
        // and a plus sign, with the click on the whole row.
        List<WorkoutStore.Preset> presets = RunUploads.builtInPresets();
        for (WorkoutStore.Preset pp : presets) {
            LinearLayout row = new LinearLayout(O());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(12), dp(14), dp(12));
            row.setBackgroundResource(R.drawable.card_bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Rows are spaced by bottom margins: 8 dp between presets, 10 dp between workout
            // cards.
            lp.bottomMargin = dp(8);
            row.setLayoutParams(lp);
            row.setClickable(true);
            row.setFocusable(true);
            // The preset object itself goes to ItemClickListener with code 5, so the click acts on
            // this row's preset, not on a position.
            row.setOnClickListener(new ItemClickListener(this, 5, pp));

            TextView emoji = new TextView(O());
            emoji.setText(pp.emoji);
            emoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            emoji.setPadding(0, 0, dp(12), 0);
            row.addView(emoji);

            LinearLayout col = new LinearLayout(O());
            col.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 gives the text column all space left after the emoji and the
            // plus sign, which pushes the plus to the right edge.
            col.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView nm = new TextView(O());
            nm.setText(pp.name);
            nm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            nm.setTypeface(null, android.graphics.Typeface.BOLD);
            nm.setTextColor(ColorResolver.getColor(O(), R.color.text_primary));
            col.addView(nm);
            TextView de = new TextView(O());
            de.setText(pp.description);
            de.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            de.setTextColor(ColorResolver.getColor(O(), R.color.text_secondary));
            // Long descriptions are cut at two lines, so preset rows keep a bounded height.
            de.setMaxLines(2);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dlp.topMargin = dp(2);
            de.setLayoutParams(dlp);
            col.addView(de);
            row.addView(col);

            TextView add = new TextView(O());
            add.setText("+");
            add.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            add.setTypeface(null, android.graphics.Typeface.BOLD);
            add.setTextColor(ColorResolver.getColor(O(), R.color.accent));
            add.setPadding(dp(8), 0, dp(8), 0);
            row.addView(add);

            myListContainer.addView(row);
        }

        // 我的训练
        myListContainer.addView(makeHeader(LanguageStrings.localize(LanguageText.app, "我的训练 · 长按删除")));
        // Loaded anew on every refresh.
        List<WorkoutStore.Workout> workouts = RunUploads.loadWorkouts(O());
        // With no saved workouts, a placeholder line replaces the cards; the add button is still
        // appended afterwards.
        if (workouts.isEmpty()) {
            TextView empty = new TextView(O());
            empty.setText(LanguageStrings.localize(LanguageText.app, "还没有自定义训练 · 上方模板一键添加或点下方新建"));
            empty.setTextColor(ColorResolver.getColor(O(), R.color.text_secondary));
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            empty.setPadding(0, dp(8), 0, dp(8));
            myListContainer.addView(empty);
        } else {
            for (WorkoutStore.Workout w : workouts) {
                LinearLayout card = new LinearLayout(O());
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(dp(14), dp(14), dp(14), dp(14));
                card.setBackgroundResource(R.drawable.card_bg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = dp(10);
                card.setLayoutParams(lp);
                // A long press hands this card's workout to DeleteLongClickListener2 with code 1.
                card.setOnLongClickListener(new DeleteLongClickListener2(this, w, 1));

                TextView n = new TextView(O());
                n.setText(w.name);
                n.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                n.setTypeface(null, android.graphics.Typeface.BOLD);
                n.setTextColor(ColorResolver.getColor(O(), R.color.text_primary));
                card.addView(n);

                TextView info = new TextView(O());
                // Integer division drops leftover seconds: an estimate of 150 s shows as 2
                // minutes, and anything under 60 s shows as 0.
                int durMin = w.estimatedDurationSec() / 60;
                // info's text is not set directly here; the builder, the minutes suffix and info
                // itself are all passed to Utils.showAppName.
                StringBuilder Infostr = new StringBuilder().append(w.segments.size()).append(LanguageStrings.localize(LanguageText.app, " 段 · 预计 ")).append(durMin);
                Utils.showAppName(LanguageText.app, " 分钟", Infostr, info);
                info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                info.setTextColor(ColorResolver.getColor(O(), R.color.text_secondary));
                info.setTypeface(android.graphics.Typeface.MONOSPACE);
                LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                ilp.topMargin = dp(4);
                info.setLayoutParams(ilp);
                card.addView(info);

                // 段落色块：最多显示前 8 段，其余以 +N 表示
                LinearLayout segRow = new LinearLayout(O());
                segRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                sp.topMargin = dp(8);
                segRow.setLayoutParams(sp);
                // Chips are capped at 8: 11 segments draw 8 chips plus a "+3" label, while 5
                // segments draw 5 chips and no label.
                final int maxShow = Math.min(w.segments.size(), 8);
                for (int idx = 0; idx < maxShow; idx++) {
                    WorkoutStore.Segment s = w.segments.get(idx);
                    TextView chip = new TextView(O());
                    String seg;
                    // Time targets render as minutes:seconds with zero-padded seconds under
                    // Locale.US, e.g. 95 becomes "1:35". Any other kind, a null targetKind
                    // included, renders as a whole number with an "m" suffix. The int cast drops
                    // fractions, so 400.7 becomes "400m".
                    if ("time".equals(s.targetKind)) {
                        int sec = (int) s.targetValue;
                        seg = (sec / 60) + ":" + String.format(Locale.US, "%02d", sec % 60);
                    } else {
                        seg = (int) s.targetValue + "m";
                    }
                    int color;
                    // Four known segment types get fixed colours; every other type falls back to
                    // the accent colour.
                    switch (s.type) {
                        case "warmup":   color = 0xFF3FD957; break;
                        case "interval": color = 0xFFFF4455; break;
                        case "cooldown": color = 0xFFA4E045; break;
                        case "rest":     color = 0xFF888888; break;
                        default:         color = ColorResolver.getColor(O(), R.color.accent); break;
                    }
                    chip.setText(seg);
                    chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    chip.setTypeface(android.graphics.Typeface.MONOSPACE);
                    chip.setTextColor(0xFF000000);
                    chip.setPadding(dp(8), dp(3), dp(8), dp(3));
                    // Each chip gets its own drawable; one shared instance would show the last
                    // colour set on every chip.
                    android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
                    d.setColor(color);
                    d.setCornerRadius(dp(4));
                    chip.setBackground(d);
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    clp.rightMargin = dp(4);
                    chip.setLayoutParams(clp);
                    segRow.addView(chip);
                }
                if (w.segments.size() > maxShow) {
                    TextView more = new TextView(O());
                    more.setText("+" + (w.segments.size() - maxShow));
                    more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    more.setTextColor(ColorResolver.getColor(O(), R.color.text_secondary));
                    more.setPadding(dp(4), dp(2), dp(4), dp(2));
                    segRow.addView(more);
                }
                card.addView(segRow);

                // 立即开始
                TextView startBtn = new TextView(O());
                startBtn.setText(LanguageStrings.localize(LanguageText.app, "开始训练"));
                startBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                startBtn.setTypeface(null, android.graphics.Typeface.BOLD);
                startBtn.setTextColor(0xFFFFFFFF);
                startBtn.setGravity(android.view.Gravity.CENTER);
                startBtn.setPadding(dp(14), dp(10), dp(14), dp(10));
                {
                    android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
                    d.setColor(ColorResolver.getColor(O(), R.color.accent));
                    d.setCornerRadius(dp(999));
                    startBtn.setBackground(d);
                }
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                bp.topMargin = dp(12);
                startBtn.setLayoutParams(bp);
                startBtn.setClickable(true);
                startBtn.setFocusable(true);
                // The start button uses ItemClickListener like the preset rows, but with code 6
                // and this card's workout.
                startBtn.setOnClickListener(new ItemClickListener(this, 6, w));
                card.addView(startBtn);

                myListContainer.addView(card);
            }
        }

        // 新建按钮（描边卡片）
        TextView addBtn = new TextView(O());
        addBtn.setText(LanguageStrings.localize(LanguageText.app, "+  新建训练"));
        addBtn.setTextColor(ColorResolver.getColor(O(), R.color.accent));
        addBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        addBtn.setGravity(android.view.Gravity.CENTER);
        addBtn.setPadding(dp(14), dp(18), dp(14), dp(18));
        {
            android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
            d.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            d.setCornerRadius(dp(14));
            d.setStroke(dp(1), ColorResolver.getColor(O(), R.color.accent));
            d.setColor(0x14FC4C02);
            addBtn.setBackground(d);
        }
        LinearLayout.LayoutParams ab = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ab.topMargin = dp(4);
        addBtn.setLayoutParams(ab);
        addBtn.setClickable(true);
        addBtn.setFocusable(true);
        addBtn.setOnClickListener(new com.google.android.material.datepicker.q_2(10, this));
        myListContainer.addView(addBtn);
    }

    /**
     * Builds a section label; its 16 dp top margin separates each section from the content above,
     * and the 8 dp bottom margin separates it from its first row.
     */
    public final TextView makeHeader(String text) {
        TextView h = new TextView(O());
        h.setText(text);
        h.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        h.setTypeface(android.graphics.Typeface.MONOSPACE);
        h.setLetterSpacing(0.15f);
        h.setTextColor(ColorResolver.getColor(O(), R.color.text_secondary));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(16);
        lp.bottomMargin = dp(8);
        h.setLayoutParams(lp);
        return h;
    }

}
