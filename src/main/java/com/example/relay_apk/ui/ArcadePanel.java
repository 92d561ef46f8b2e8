/*
 * Builds a two-layout Android status panel for an indoor arcade game and fills it from JSON
 * snapshots. The constructor creates every view once. bind() then picks the classic or RPG layout
 * through setVariant, which swaps the task block for the measured block and moves the shared
 * energy/rivalry block between them, and writes challenge, game and score text. setMeasured fills
 * live sensor readings on its own, while setWorldBackdrop and setMusicToggle adjust the arena and
 * the optional sound button. Missing, non-numeric or negative JSON values become a dash through
 * the static opt helpers, and text is only rewritten when it differs.
 */
package com.example.relay_apk.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

import androidx.appcompat.app.l_2;
import app.i18n.LanguageStrings;
import app.journey.TextJoiner;

public final class ArcadePanel extends LinearLayout {
    public final TextView titleView;
    public final LinearLayout taskContainer;
    public final TextView taskView;
    public final ArcadeRaceArenaView arena;
    public final TextView rivalryView, energyView, targetHpView, scoreView, statusView;
    public final LinearLayout measuredContainer, rivalryContainer;
    public final ProgressBar energyBar, targetHpBar;
    public final TextView spmView, powerView, heartRateView, paceView, fireRateView, measuredTotalsView;
    public final View arenaView;
    /**
     * When false, no variant buttons are built, classicButton and rpgButton stay null, and bind
     * always chooses the classic layout.
     */
    public final boolean showVariants;
    /**
     * Holds "classic" or "rower_rpg" as set by setVariant; only "rower_rpg" counts as the RPG
     * layout.
     */
    public String variant = "classic";
    /**
     * Records the layout the background was last built for, so setVariant rebuilds the background
     * only when the layout actually flips.
     */
    public boolean rpgActive;
    public Button classicButton, rpgButton, musicToggle;
    /**
     * Set by setWorldBackdrop; while true the race arena stays hidden and the music toggle gets
     * the translucent shell style.
     */
    public boolean worldBackdrop;
    /**
     * Result of the last simulated-race check in bind, kept so setWorldBackdrop can recompute
     * arena visibility without new JSON.
     */
    public boolean rivalryVisible;

    /**
     * The variant callback is wrapped once per button, with index 0 for classic and 1 for RPG.
     * Child order is title, task block, rivalry block, measured block, score, status, which
     * setVariant relies on when it puts the rivalry block back just above the measured block.
     */
    public ArcadePanel(l_2 context, boolean showVariants,
                Consumer<String> variantSelected) {
        super(context);
        this.showVariants = showVariants;
        setOrientation(VERTICAL); setPadding(dp(12), dp(10), dp(12), dp(10)); setTag("indoor_arcade_panel");
        // Matches the background setVariant restores for the classic layout; it must be set here
        // because the closing setVariant("classic") call finds rpgActive already false and skips
        // the background.
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0x2a091322); bg.setCornerRadius(dp(20));
        bg.setStroke(dp(1), 0x668bacd6); setBackground(bg);
        if (showVariants) {
            LinearLayout choices = new LinearLayout(getContext()); choices.setOrientation(HORIZONTAL);
            classicButton = variantButton(LanguageStrings.translate("河道探险", "River Adventure"),
                    "arcade_variant_classic", new ModeChoiceRunnable(variantSelected, 0));
            rpgButton = variantButton(LanguageStrings.translate("星河突击（RPG）", "Galaxy Assault (RPG)"),
                    "arcade_variant_rpg", new ModeChoiceRunnable(variantSelected, 1));
            choices.addView(classicButton, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextJoiner.addWeighted(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, choices, rpgButton);
            addView(choices);
        }
        titleView = label("", "arcade_title", true, 16); addView(titleView);
        taskContainer = new LinearLayout(context);
        taskContainer.setOrientation(VERTICAL);
        taskView = label("", "arcade_task", true, 14);
        taskContainer.addView(taskView);
        arena = new ArcadeRaceArenaView(context);
        arena.setVisibility(GONE);
        // -1 is MATCH_PARENT, so the arena spans the full width at 180 dp; it stays hidden until
        // bind sees a valid simulated race.
        taskContainer.addView(arena, new LayoutParams(-1, dp(180)));
        addView(taskContainer);
        rivalryContainer = new LinearLayout(context);
        rivalryContainer.setOrientation(VERTICAL);
        addView(rivalryContainer);
        rivalryView = label("", "arcade_simulated_rivals", false, 12);
        rivalryView.setVisibility(GONE);
        rivalryContainer.addView(rivalryView);
        energyView = label("", "arcade_energy", false, 13); rivalryContainer.addView(energyView);
        // A max of 100 fits bind, which only shows energy values from 0 to 100.
        energyBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal); energyBar.setMax(100);
        energyBar.setProgressTintList(ColorStateList.valueOf(0xffb9a1f5)); rivalryContainer.addView(energyBar, new LayoutParams(-1, dp(5)));
        measuredContainer = new LinearLayout(context); measuredContainer.setOrientation(VERTICAL);
        targetHpView = label("", "arcade_target_hp", true, 14); measuredContainer.addView(targetHpView);
        targetHpBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal); targetHpBar.setMax(100);
        targetHpBar.setProgressTintList(ColorStateList.valueOf(0xffffa875)); measuredContainer.addView(targetHpBar, new LayoutParams(-1, dp(5)));
        LinearLayout sensorLine = new LinearLayout(getContext()); sensorLine.setOrientation(HORIZONTAL);
        spmView = measuredStat(sensorLine, LanguageStrings.translate("真实划频", "MEASURED SPM"), "spm", "arcade_measured_spm");
        powerView = measuredStat(sensorLine, LanguageStrings.translate("真实功率", "MEASURED POWER"), "W", "arcade_measured_power");
        heartRateView = measuredStat(sensorLine, LanguageStrings.translate("真实心率", "MEASURED HEART"), "bpm", "arcade_measured_hr");
        measuredContainer.addView(sensorLine);
        LinearLayout deviceLine = new LinearLayout(getContext()); deviceLine.setOrientation(HORIZONTAL);
        paceView = measuredStat(deviceLine, LanguageStrings.translate("真实配速", "MEASURED PACE"), "/500m", "arcade_measured_pace");
        fireRateView = measuredStat(deviceLine, LanguageStrings.translate("虚拟射速", "VIRTUAL FIRE RATE"), LanguageStrings.translate("能量弹/秒", "energy shots/s"), "arcade_fire_rate");
        measuredContainer.addView(deviceLine);
        measuredTotalsView = label("", "arcade_measured_totals", false, 12);
        measuredTotalsView.setVisibility(VISIBLE); measuredContainer.addView(measuredTotalsView);
        arenaView = new View(context); arenaView.setTag("arcade_arena");
        arenaView.setContentDescription(LanguageStrings.translate("透明战斗区域，显示虚拟目标与能量弹", "Transparent battle arena for virtual targets and energy shots"));
        arenaView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // At this point the measured block holds the HP label, HP bar, sensor row, device row and
        // totals, so index 3 places the arena between the sensor row and the device row.
        measuredContainer.addView(arenaView, 3, new LayoutParams(-1, dp(190)));
        addView(measuredContainer);
        scoreView = label("", "arcade_score", true, 13); addView(scoreView);
        statusView = label("", "arcade_status", false, 12); statusView.setTextColor(0xffcad7e4); addView(statusView);
        // Applies the classic visibility at start: task block shown, measured block gone.
        setVariant("classic");
    }

    /**
     * Visibility and button styles are reapplied on every call, but the background and the rivalry
     * block's position change only when they differ from the current state, so repeated binds with
     * the same variant touch little.
     */
    private void setVariant(String nextVariant) {
        variant = nextVariant;
        boolean rpg = isRpgVariant();
        if (rpgActive != rpg) {
            rpgActive = rpg;
            if (rpg) {
                setBackgroundColor(0x00000000);
            } else {
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0x2a091322);
                bg.setCornerRadius(dp(20));
                bg.setStroke(dp(1), 0x668bacd6);
                setBackground(bg);
            }
        }
        measuredContainer.setVisibility(rpg ? VISIBLE : GONE);
        taskContainer.setVisibility(rpg ? GONE : VISIBLE);
        // In the RPG layout the energy/rivalry block sits right below the arena.
        if (rpg && rivalryContainer.getParent() != measuredContainer) {
            // The block must leave its current parent before it can be added elsewhere; it lands
            // just after arenaView, ahead of the device row.
            removeView(rivalryContainer);
            measuredContainer.addView(rivalryContainer, measuredContainer.indexOfChild(arenaView) + 1);
        } else if (!rpg && rivalryContainer.getParent() == measuredContainer) {
            measuredContainer.removeView(rivalryContainer);
            // Inserting at the measured block's own index pushes that block down one and puts the
            // rivalry block directly above it, where the constructor placed it.
            addView(rivalryContainer, indexOfChild(measuredContainer));
        }
        // Null when showVariants was false; both buttons are built together, so checking one
        // covers both.
        if (classicButton != null) {
            styleVariantButton(classicButton, !rpg);
            styleVariantButton(rpgButton, rpg);
        }
    }

    public final boolean isRpgVariant() {
        return "rower_rpg".equals(variant);
    }

    /**
     * arcade must be non-null, while game may be null and is then read as an empty object whose
     * source is "unavailable". A source of "example" forces the classic layout and dashes most
     * game values.
     */
    public final void bind(JSONObject arcade, JSONObject game, boolean variantsEnabled) {
        JSONObject state = game == null ? new JSONObject() : game;
        String source = state.optString("source", "unavailable");
        boolean exampleSource = "example".equals(source);
        String nextVariant;
        if (showVariants && !exampleSource) {
            nextVariant = "rower_rpg".equals(state.optString("variant")) ? "rower_rpg" : "classic";
        } else {
            nextVariant = "classic";
        }
        setVariant(nextVariant);
        JSONObject rivalry = arcade.optJSONObject("rivalry");
        // The race only counts when the rivalry entry is flagged simulated and virtual-only,
        // shares the game state's epoch and the arcade's machine, uses "virtual_progress" units
        // and is not example data; any mismatch hides both race views.
        boolean simulatedRace = !exampleSource && rivalry != null && rivalry.optBoolean("simulated")
                && rivalry.optBoolean("virtualOnly")
                && state.optString("epoch").equals(rivalry.optString("epoch"))
                && arcade.optString("machine").equals(rivalry.optString("machine"))
                && "virtual_progress".equals(rivalry.optString("units"))
                && !"example".equals(rivalry.optString("source"));
        rivalryVisible = simulatedRace;
        // Visibility also depends on worldBackdrop, using the same rule as setWorldBackdrop, so
        // either call order ends in the same state.
        arena.setVisibility(simulatedRace && !worldBackdrop ? VISIBLE : GONE);
        rivalryView.setVisibility(simulatedRace ? VISIBLE : GONE);
        if (simulatedRace) {
            boolean active = "active".equals(state.optString("state"));
            // The galaxy highlight is on for a "galaxy" theme in any letter case, or whenever the
            // RPG layout is active.
            boolean galaxy = arcade.optString("theme").equalsIgnoreCase("galaxy") || isRpgVariant();
            arena.painter.updateFromJson(rivalry, false);
            arena.isRunning = active;
            arena.isHighlighted = galaxy;
            arena.invalidate();
            // The position shows only while the rivalry state is active, e.g. virtualPosition 2
            // reads "2/4"; otherwise a dash.
            String position = "active".equals(rivalry.optString("state")) ? optLongText("virtualPosition", rivalry) : "—";
            setTextIfChanged(rivalryView, LanguageStrings.translate("模拟追逐 · 第 ", "SIMULATED RACE · Position ") + position
                    + "/4 · "
                    + LanguageStrings.translate("仅虚拟进度，不是实测里程", "Virtual progress, not measured distance"));
        }
        if (classicButton != null) {
            classicButton.setEnabled(variantsEnabled);
            rpgButton.setEnabled(variantsEnabled);
        }
        setTextIfChanged(titleView, isRpgVariant()
                ? LanguageStrings.translate("星河突击 · 自动瞄准", "GALAXY ASSAULT · AUTO AIM")
                : LanguageStrings.translate("趣味闯关 · 当前任务", "ADVENTURE · CURRENT MISSION"));
        // Each of these is -1 when missing, non-numeric or negative, and the text below prints a
        // dash for that case.
        long points = optNonNegativeLong("points", arcade);
        int stageIndex = arcade.optInt("stageIndex", -1);
        long chapterLoop = optNonNegativeLong("chapterLoop", arcade);
        long remainingSeconds = optNonNegativeLong("challengeRemainingSeconds", arcade);
        String challenge = arcade.optString("challenge");
        String challengeText;
        // Challenges are matched by suffix: ending in "collect" or "buoys" shows a count such as
        // 3/5, ending in "overtake" shows the rival gap, and anything else, including an empty
        // string, falls back to the pursuer gap.
        if (challenge.endsWith("collect") || challenge.endsWith("buoys")) {
            challengeText = LanguageStrings.translate(showVariants ? "收集浮标 " : "收集补给 ", "Collect ")
                    + optLongText("collectedCount", arcade) + "/" + optLongText("collectionGoal", arcade);
        } else if (challenge.endsWith("overtake")) {
            challengeText = LanguageStrings.translate("距离虚拟伙伴 ", "Virtual companion gap ")
                    + optDecimalText("rivalGapMeters", arcade) + " m";
        } else {
            challengeText = LanguageStrings.translate("虚拟安全间距 ", "Virtual chase gap ")
                    + optDecimalText("pursuerGapMeters", arcade) + " m";
        }
        // Only stage indexes 0 to 2 are shown, one-based: stageIndex 1 with chapterLoop 2 gives
        // the English text "Stage 2 · Loop 2 · "; a loop below 1 prints a dash.
        String stageText = stageIndex >= 0 && stageIndex <= 2
                ? LanguageStrings.translate("第", "Stage ") + (stageIndex + 1)
                + LanguageStrings.translate("关 · 第", " · Loop ")
                + (chapterLoop >= 1L ? Long.toString(chapterLoop) : "—")
                + LanguageStrings.translate("轮 · ", " · ")
                : "";
        // Formats seconds as m:ss: 125 gives 125/60 = 2 and 125%60 = 5, so "2:05"; minutes are not
        // capped, so 3725 gives "62:05".
        String timeText = remainingSeconds >= 0L
                ? String.format(Locale.ROOT, "%d:%02d", remainingSeconds / 60L, remainingSeconds % 60L) : "—";
        setTextIfChanged(taskView, stageText + timeText + "\n" + challengeText);
        // Values outside 0 to 100 count as unknown: the bar drops to 0 and the text shows a dash
        // instead of clamping.
        long energy = !exampleSource ? optNonNegativeLong("energyPercent", state) : -1L;
        boolean energyKnown = energy >= 0L && energy <= 100L;
        energyBar.setProgress(energyKnown ? (int) energy : 0);
        setTextIfChanged(energyView, LanguageStrings.translate("能量 ", "Energy ")
                + (energyKnown ? Long.toString(energy) : "—") + "% · "
                + LanguageStrings.translate("连击 ", "Combo ") + (!exampleSource ? optLongText("combo", state) : "—")
                + (state.optBoolean("shield") ? LanguageStrings.translate(" · 自动护盾", " · Auto shield") : ""));
        long targetHp = optNonNegativeLong("targetHp", state);
        long targetMaxHp = optNonNegativeLong("targetMaxHp", state);
        // Remaining target HP in percent, e.g. 30 of 120 gives 25; Math.min caps HP above the max
        // at 100, and a max of 0 is excluded before the division.
        targetHpBar.setProgress(!exampleSource && targetHp >= 0L && targetMaxHp > 0L
                ? (int) Math.min(100.0, targetHp * 100.0 / targetMaxHp) : 0);
        setTextIfChanged(targetHpView, LanguageStrings.translate("虚拟目标 ", "Virtual target ")
                + (!exampleSource ? optLongText("targetHp", state) : "—") + "/"
                + (!exampleSource ? optLongText("targetMaxHp", state) : "—")
                + LanguageStrings.translate(" · 波次 ", " · Wave ")
                + (!exampleSource ? optLongText("wave", state) : "—"));
        setTextIfChanged(scoreView, LanguageStrings.translate("虚拟积分 ", "Virtual score ")
                + (points >= 0L ? Long.toString(points) : "—") + " · XP "
                + (!exampleSource ? optLongText("xp", state) : "—") + " · Lv."
                + (!exampleSource ? optLongText("level", state) : "—"));
        // The fire rate shows only while the state is active, with one decimal, so 2.36 becomes
        // "2.4".
        boolean firing = !exampleSource && "active".equals(state.optString("state"));
        setTextIfChanged(fireRateView, firing ? optDecimalText("fireRate", state) : "—");
        // Any state other than resting, paused, suspended or active, including a missing one, gets
        // the waiting-for-data hint.
        String gameState = exampleSource ? "waiting" : state.optString("state", "waiting");
        String hint;
        if ("resting".equals(gameState)) {
            hint = isRpgVariant()
                    ? LanguageStrings.translate("已停桨，暂停发射，轻松休息", "Resting · Fire held. Take it easy")
                    : LanguageStrings.translate("已停下，轻松休息，准备好再继续", "Resting · Take it easy. Continue when ready");
        } else if ("paused".equals(gameState)) {
            hint = isRpgVariant()
                    ? LanguageStrings.translate("画面暂停，旧弹不补发", "Scene paused · No queued shots")
                    : LanguageStrings.translate("画面已暂停 · 准备好后继续", "Scene paused · Continue when ready");
        } else if ("suspended".equals(gameState)) {
            hint = isRpgVariant()
                    ? LanguageStrings.translate("画面已挂起 · 不补发旧弹", "Arena suspended · No queued shots")
                    : LanguageStrings.translate("画面已挂起 · 回来继续互动", "Scene suspended · Return to continue playing");
        } else if ("active".equals(gameState)) {
            hint = isRpgVariant()
                    ? LanguageStrings.translate("按舒适节奏运动 · 停下即停止发射", "Move comfortably · Stop moving to hold fire")
                    : LanguageStrings.translate("按舒适节奏运动 · 停下即可休息", "Move comfortably · Take a rest whenever needed");
        } else {
            hint = LanguageStrings.translate("等待实时设备数据", "Waiting for live device data");
        }
        // The status line is blanked and hidden only when adventure mode, fresh telemetry, resting
        // motion and a resting game state all agree.
        boolean restingAdventure = "adventure".equals(arcade.optString("mode"))
                && arcade.optBoolean("telemetryFresh", false)
                && "resting".equals(arcade.optString("motionState")) && "resting".equals(gameState);
        setTextIfChanged(statusView, restingAdventure ? ""
                : LanguageStrings.translate("真实动作驱动 · 仅虚拟游戏数值", "Measured movement · Virtual game values only")
                + "\n" + hint
                + (isRpgVariant() && "cadence_estimate".equals(source)
                ? LanguageStrings.translate(" · 划频估算射击", " · Cadence-estimated firing") : ""));
        statusView.setVisibility(restingAdventure ? GONE : VISIBLE);
    }

    /**
     * When live is false every reading shows a dash whatever was passed in; otherwise each value
     * goes through measuredOrDash. This runs apart from bind, and the fire rate is set there
     * instead.
     */
    public final void setMeasured(String spm, String power, String heartRate, boolean live, String pace) {
        setTextIfChanged(spmView, live ? measuredOrDash(spm) : "—");
        setTextIfChanged(powerView, live ? measuredOrDash(power) : "—");
        setTextIfChanged(heartRateView, live ? measuredOrDash(heartRate) : "—");
        setTextIfChanged(paceView, live ? measuredOrDash(pace) : "—");
    }

    // Accepts plain numbers or m:ss / h:mm:ss durations.
    public static String measuredOrDash(String value) {
        // "24", "182.5" and "3,5" pass, as do "1:58" and "1:02:03"; an empty string, "-5" and
        // "1:5" become a dash.
        return value == null || !value.matches("[0-9]+(?:[.,][0-9]+)?|[0-9]+:[0-9]{2}(?::[0-9]{2})?") ? "—" : value;
    }

    /**
     * Builds a column of name, value and unit, appends it with equal weight to the given row and
     * returns only the value view, the one later updated.
     */
    public final TextView measuredStat(LinearLayout parent, String name, String unit, String tag) {
        LinearLayout stat = new LinearLayout(getContext()); stat.setOrientation(VERTICAL);
        stat.setPadding(dp(2), dp(4), dp(2), dp(3));
        TextView labelView = label(name, null, false, 9); labelView.setGravity(Gravity.CENTER);
        stat.addView(labelView);
        TextView valueView = label("—", tag, true, 22); valueView.setGravity(Gravity.CENTER);
        valueView.setSingleLine(true);
        valueView.setHorizontallyScrolling(false);
        // Auto-size shrinks long values such as h:mm:ss paces from 22 sp down to 12 sp in 1 sp
        // steps, so they stay on one line within the fixed 32 dp height.
        valueView.setAutoSizeTextTypeUniformWithConfiguration(12, 22, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        stat.addView(valueView, new LayoutParams(-1, dp(32)));
        TextView unitView = label(unit, null, false, 10); unitView.setGravity(Gravity.CENTER);
        stat.addView(unitView);
        parent.addView(stat, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return valueView;
    }

    /**
     * The button is created on the first call only and appended at the end of the panel, below the
     * status line; later calls keep that first action and only refresh text and style.
     */
    public final void setMusicToggle(Runnable action, boolean musicOn) {
        Button existing = musicToggle;
        if (existing == null) {
            musicToggle = existing = variantButton("", "arcade_music_toggle", action);
            addView(existing);
        }
        existing.setText(LanguageStrings.translate(musicOn ? "背景音乐与音效：开" : "背景音乐与音效：关", musicOn ? "Music and effects: On" : "Music and effects: Off"));
        existing.setContentDescription(LanguageStrings.translate("独立音乐与互动音效开关，教练说话时音乐让位", "Independent music and game effects switch; music yields to coach speech"));
        refreshMusicToggleStyle();
    }
    public final Button variantButton(String text, String tag, Runnable action) {
        Button button = new Button(getContext()); button.setTag(tag); button.setText(text);
        button.setAllCaps(false); button.setTextSize(12); button.setMinHeight(dp(48));
        button.setOnClickListener(v -> action.run()); return button;
    }

    /**
     * Skips the rebuild when the selection already matches and the background is a
     * GradientDrawable like the one set below, so repeated setVariant calls do not allocate new
     * drawables.
     */
    public final void styleVariantButton(Button button, boolean selected) {
        if (button.isSelected() == selected && button.getBackground() instanceof GradientDrawable) {
            return;
        }
        button.setSelected(selected);
        button.setTextColor(0xffffffff);
        button.setBackgroundTintList(null);
        GradientDrawable background = new GradientDrawable();
        background.setColor(selected ? 0xd03a2c66 : 0x990b1726);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), selected ? 0xffb9a1f5 : 0x667a8ca1);
        button.setBackground(background);
    }

    /**
     * Stores the flag, then recomputes arena visibility from the rivalry result of the last bind.
     */
    public void setWorldBackdrop(boolean replaceRaceWithWorld) {
        worldBackdrop = replaceRaceWithWorld;
        arena.setVisibility(rivalryVisible && !replaceRaceWithWorld ? VISIBLE : GONE);
        refreshMusicToggleStyle();
    }
    public final void refreshMusicToggleStyle() {
        // Restyles only in world-backdrop mode with an existing toggle; it runs from both
        // setWorldBackdrop and setMusicToggle, so either call order ends with the shell style.
        if (!worldBackdrop || musicToggle == null) return;
        GradientDrawable shell = new GradientDrawable();
        shell.setColor(0x440b1726); shell.setCornerRadius(dp(12));
        shell.setStroke(dp(1), 0x667a8ca1); musicToggle.setBackgroundTintList(null);
        musicToggle.setBackground(shell); musicToggle.setTextColor(0xffffffff);
        musicToggle.setShadowLayer(dp(2), 0, dp(1), 0xd9000000);
    }

    public final TextView label(String text, String tag, boolean bold, int size) {
        TextView view = new TextView(getContext()); view.setText(text); view.setTextColor(0xfff0f5fa);
        view.setShadowLayer(dp(2), 0, dp(1), 0xd9000000);
        view.setTextSize(size); if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        view.setPadding(0, dp(3), 0, dp(3)); if (tag != null) view.setTag(tag); return view;
    }
    /**
     * contentEquals compares the characters of the current CharSequence, so an equal value leaves
     * the view untouched and repeated binds do not reset unchanged text.
     */
    public static void setTextIfChanged(TextView view, String text) {
        if (!text.contentEquals(view.getText())) view.setText(text);
    }

    /**
     * Converts dp to pixels with rounding, e.g. at density 2.75, dp(5) = round(13.75) = 14.
     */
    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Returns -1 as a no-value marker for absent keys, non-numeric values such as the string "5",
     * NaN, infinities, negatives and values above Long.MAX_VALUE; fractions are truncated, so 3.9
     * gives 3.
     */
    public static long optNonNegativeLong(String key, JSONObject object) {
        Object raw = object.opt(key);
        if (!(raw instanceof Number)) return -1L;
        double value = ((Number) raw).doubleValue();
        if (!Double.isFinite(value) || value < 0d || value > Long.MAX_VALUE) return -1L;
        return (long) value;
    }

    public static String optLongText(String key, JSONObject object) {
        long value = optNonNegativeLong(key, object);
        return value >= 0L ? Long.toString(value) : "—";
    }

    /**
     * Unlike optLongText it keeps one decimal, formatted with Locale.ROOT so the separator is
     * always a dot; non-numbers, NaN, infinities and negatives give a dash.
     */
    public static String optDecimalText(String key, JSONObject object) {
        Object raw = object.opt(key);
        if (!(raw instanceof Number)) return "—";
        double value = ((Number) raw).doubleValue();
        return Double.isFinite(value) && value >= 0d ? String.format(Locale.ROOT, "%.1f", value) : "—";
    }
}
