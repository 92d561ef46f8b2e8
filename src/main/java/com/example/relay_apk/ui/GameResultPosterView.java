/*
 * Paints a poster of a saved virtual game report, either on screen through onDraw or into a
 * fixed-size bitmap through renderForTests. setResult stores the report, builds a localized
 * accessibility description and requests a redraw. draw then paints, in order, a themed background
 * with scenery, headings, three rider or rower figures, a panel with the simulated rank and score,
 * a row of game stats, and the recorded workout measurements. Every step shares one Paint, so each
 * step sets the shader, style, color and alpha it needs. Poster strings come from text(), which
 * passes a Chinese and an English string to ReportStringTable.pick along with the resolved
 * language.
 */
package com.example.relay_apk.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

import androidx.appcompat.app.l_2;
import app.i18n.LanguageCodes;
import app.i18n.LanguageText;
import app.i18n.ReportStringTable;
import app.workout.CoachHelpers;
import app.workout.VirtualRunReport;

public final class GameResultPosterView extends View {

    /**
     * Shader, style, color, alpha, typeface and text size all carry over from one drawing call to
     * the next, so drawText resets them before every string.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays null until setResult is given a report; onDraw paints nothing while it is null, and
     * renderForTests throws.
     */
    public VirtualRunReport result;

    public GameResultPosterView(l_2 activity) {
        super(activity);
        setTag("game_result_poster136");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * 1080 x 2064 is exactly three times the 360 x 688 design grid, so draw scales both axes by
     * the same factor, 3.
     */
    public final Bitmap renderForTests() {
        if (result == null) throw new IllegalStateException("saved result required");
        Bitmap bitmap = Bitmap.createBitmap(1080, 2064, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), 1080, 2064, result);
        return bitmap;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (result == null) return;
        draw(canvas, getWidth(), getHeight(), result);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified width spec reports size 0, so 360 is used instead; the height spec is
        // ignored.
        if (width <= 0) width = 360;
        // Keeps the grid's aspect ratio: a width of 360 gives 687.6, which rounds to 688.
        int height = Math.round(width * 1.91f);
        setMeasuredDimension(width, height);
    }

    public void setResult(VirtualRunReport saved) {
        result = saved;
        String description;
        if (saved == null) {
            description = "";
        } else {
            String lang = LocalizedLang.of(getContext());
            // A position of 0 is shown as a dash, as are a null power or heart rate, both in this
            // description and on the poster.
            String rank = saved.virtualPosition == 0 ? "—" : String.valueOf(saved.virtualPosition);
            Object power = saved.avgPowerWatts == null ? "—" : saved.avgPowerWatts;
            Object heart = saved.avgHr == null ? "—" : saved.avgHr;
            // English is built directly. Any code other than en, ja or fr falls through to the
            // Chinese template, whose positional placeholders take rank, score, duration, power
            // and heart rate in that order.
            if ("en".equals(lang)) {
                description = "Local game report · simulated rank " + rank
                        + "/4 · score " + saved.score
                        + " · real duration " + CoachHelpers.formatDuration(saved.durationSeconds)
                        + " · average power " + power
                        + " W · average heart rate " + heart + " bpm";
            } else {
                String template = "ja".equals(lang)
                        ? "端末内のゲーム結果 · 仮想順位 %1$s/4 · 仮想得点 %2$s · 実時間 %3$s · 平均パワー %4$s W · 平均心拍 %5$s bpm"
                        : "fr".equals(lang)
                        ? "Rapport local · place simulée %1$s/4 · score %2$s · durée réelle %3$s · puissance moyenne %4$s W · fréquence cardiaque moyenne %5$s bpm"
                        : "本机游戏战报 · 模拟名次 %1$s/4 · 虚拟得分 %2$s · 真实时长 %3$s · 平均功率 %4$s W · 平均心率 %5$s bpm";
                description = String.format(Locale.ROOT, template, rank, Integer.valueOf(saved.score),
                        CoachHelpers.formatDuration(saved.durationSeconds), power, heart);
            }
        }
        // A cleared report gives an empty description; invalidate schedules onDraw so the poster
        // matches the new report.
        setContentDescription(description);
        invalidate();
    }

    public final void draw(Canvas canvas, int width, int height, VirtualRunReport e) {
        // Paired with the restore at the end of draw, so the scale does not leak into the caller's
        // canvas.
        canvas.save();
        // The poster is laid out on a 360 x 688 design grid and scaled to the target size.
        canvas.scale(width / 360f, height / 688f);
        // Literal-first equals also handles a null theme or a theme that is neither galaxy nor
        // river; both fall to the forest look and the green accent.
        boolean galaxy = "galaxy".equals(e.theme);
        boolean river = "river".equals(e.theme);
        int accent = galaxy
                ? Color.rgb(157, 123, 255) : river
                ? Color.rgb(61, 219, 235) : Color.rgb(134, 235, 151);
        // Runs diagonally across the whole grid, starting from the theme colour; null positions
        // spread the three colours evenly. The shader is cleared right after the fill so later
        // shapes use plain colours.
        paint.setShader(new LinearGradient(0, 0, 360, 688, new int[]{
                galaxy ? 0xFF252047 : river ? 0xFF073F53 : 0xFF0D392A,
                0xFF08121C,
                0xFF080D15
        }, null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, 360, 688, paint);
        paint.setShader(null);

        if (galaxy) {
            // Star positions come from fixed modular steps, so they are the same on every draw;
            // for example i = 1 lands at x = 88, y = 78. Every fourth star is larger and drawn in
            // the accent colour.
            for (int i = 0; i < 64; i++) {
                float x = (i * 71 + 17) % 360, y = (i * 47 + 31) % 290;
                paint.setColor(i % 4 == 0 ? accent : 0xFFABB6D8);
                paint.setAlpha(i % 4 == 0 ? 220 : 110);
                canvas.drawCircle(x, y, i % 4 == 0 ? 1.5f : 0.75f, paint);
            }
            // Puts alpha back to full opacity before the stroked ring and the filled planet are
            // drawn.
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10);
            paint.setColor(0xFF544A90);
            canvas.drawOval(212, 81, 352, 139, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFB1A2F1);
            canvas.drawCircle(282, 110, 30, paint);
        } else {
            if (river) {
                paint.setColor(0xFF135A70);
                Path valley = new Path();
                valley.moveTo(140, 84); valley.cubicTo(260, 136, 87, 180, 25, 280);
                valley.lineTo(350, 280); valley.cubicTo(150, 164, 340, 126, 225, 82); valley.close();
                canvas.drawPath(valley, paint);
                paint.setColor(0xFF3594AD);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                // Five open arcs, each shifted right and down by a fixed step, drawn as strokes
                // over the filled valley path.
                for (int i = 0; i < 5; i++) {
                    canvas.drawArc(70 + i * 28, 140 + i * 20, 150 + i * 38, 168 + i * 20, 5, 145, false, paint);
                }
                // Restores fill, because the shared paint would otherwise leave later shapes
                // stroked.
                paint.setStyle(Paint.Style.FILL);
            } else {
                for (int i = 0; i < 13; i++) {
                    // x wraps modulo 380 and shifts by -10, so trees can overhang both edges; for
                    // example i = 7 gives 413 % 380 - 10 = 23. y cycles through the rows 100, 123,
                    // 146 and 169.
                    float x = (i * 59) % 380 - 10, y = 100 + (i % 4) * 23;
                    paint.setColor(i % 2 == 0 ? 0xFF1A6548 : 0xFF124B36);
                    Path tree = new Path(); tree.moveTo(x, y - 43); tree.lineTo(x - 28, y + 20); tree.lineTo(x + 28, y + 20); tree.close();
                    canvas.drawPath(tree, paint);
                }
                paint.setColor(0xFF3B4D38);
                Path runway = new Path(); runway.moveTo(166, 140); runway.lineTo(194, 140); runway.lineTo(340, 290); runway.lineTo(20, 290); runway.close();
                canvas.drawPath(runway, paint);
            }
        }

        drawText(canvas, "SPORT MASTER  /  PLAY REPORT", 20, 29, 11, 0xFFC8D8EA, true);
        String marker = text("本机游戏战报", "LOCAL GAME RESULT");
        paint.setColor(0xCC08121B);
        canvas.drawRoundRect(20, 42, 210, 69, 13, 13, paint);
        drawText(canvas, marker, 32, 60, 11, accent, true);
        drawText(canvas, text(
                galaxy ? "星河征途" : river ? "河道探险" : "森林补给赛",
                galaxy ? "GALACTIC ODYSSEY" : river ? "RIVER EXPEDITION" : "FOREST SUPPLY RACE"),
                20, 102, "zh".equals(LanguageText.resolve(getContext())) ? 30 : 23, Color.WHITE, true);
        // The rower_rpg variant takes precedence over the machine type; any machine other than
        // rowing gets the cycling label.
        String scene = "rower_rpg".equals(e.variant)
                ? text("星河突击 · 自动瞄准", "STAR ASSAULT · AUTO AIM")
                : "rowing".equals(e.machine)
                ? text("划船娱乐冒险", "ROWING ADVENTURE")
                : text("室内骑行娱乐", "INDOOR CYCLING ADVENTURE");
        drawText(canvas, scene, 20, 127, 12, 0xFFC2D4DC, false);

        for (int i = 0; i < 3; i++) {
            // Figures are centred at x 79, 180 and 281. The middle one sits 22 units higher and
            // uses the accent colour, while the outer two use grey.
            float cx = 79 + i * 101, by = 178 + (i == 1 ? 0 : 22);
            boolean rowing = "rowing".equals(e.machine);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3);
            paint.setColor(i == 1 ? accent : 0xFF91A9BA);
            // Rowing draws a hull oval and an oar line; any other machine draws two wheels and a
            // frame.
            if (rowing) {
                canvas.drawOval(cx - 24, by + 11, cx + 24, by + 23, paint);
                canvas.drawLine(cx - 28, by - 4, cx + 26, by + 24, paint);
            } else {
                canvas.drawCircle(cx - 17, by + 18, 13, paint); canvas.drawCircle(cx + 19, by + 18, 13, paint);
                canvas.drawLine(cx - 17, by + 18, cx, by - 2, paint); canvas.drawLine(cx, by - 2, cx + 19, by + 18, paint);
                canvas.drawLine(cx - 17, by + 18, cx + 13, by + 18, paint);
            }
            // Head, torso and arm are drawn the same way for both machines; the style goes back to
            // fill so the next loop pass and the panels start filled.
            paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, by - 16, 7, paint);
            paint.setStrokeWidth(5); paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(cx, by - 8, cx - 4, by + 8, paint); canvas.drawLine(cx - 4, by + 8, cx + 12, by + 11, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        paint.setColor(0x99081019);
        canvas.drawRoundRect(16, 238, 344, 358, 16, 16, paint);
        drawText(canvas, text("模拟竞速名次", "SIMULATED FINISH"), 32, 266, 13, 0xFFB7CBD9, false);
        // A position of 0 shows as a dash, so the text reads "— / 4".
        String rankValue = (e.virtualPosition == 0 ? "—" : String.valueOf(e.virtualPosition)) + " / 4";
        drawText(canvas, rankValue, 30, 321, 49, accent, true);
        drawText(canvas, text("虚拟积分", "VIRTUAL SCORE"), 227, 268, 12, 0xFFB7CBD9, false);
        drawText(canvas, String.valueOf(e.score), 226, 309, 31, Color.WHITE, true);
        drawText(canvas, text("3 名模拟对手 · 仅虚拟进度", "3 simulated rivals · virtual progress only"), 32, 344, 12, 0xFFB7CBD9, false);

        paint.setColor(0xFF152632);
        canvas.drawRoundRect(16, 372, 344, 468, 13, 13, paint);
        String[] labels = "rower_rpg".equals(e.variant)
                ? new String[]{text("击破", "DESTROYED"), text("连击", "COMBO"), text("等级 / 经验", "LEVEL / XP")}
                : new String[]{text("超越", "OVERTAKES"), text("连击", "COMBO"), text("等级 / 经验", "LEVEL / XP")};
        // The entries must stay in the same order as labels. The first value is kills for
        // rower_rpg and overtakes otherwise.
        String[] values = {String.valueOf("rower_rpg".equals(e.variant) ? e.kills : e.overtakes), String.valueOf(e.combo),
                "Lv." + e.level + " / " + e.xp};
        for (int i = 0; i < 3; i++) {
            // Columns sit at x 30, 138 and 246; the third value is drawn at size 16 rather than
            // 28.
            float x = 30 + i * 108;
            drawText(canvas, labels[i], x, 398, 11, 0xFFACC2CF, false);
            drawText(canvas, values[i], x, 437, i == 2 ? 16 : 28, Color.WHITE, true);
        }

        drawText(canvas, text("真实运动 · 已保存的设备测量", "ACTUAL WORKOUT · RECORDED SENSORS"), 20, 496, 13, accent, true);
        paint.setColor(0xFF111E2A);
        canvas.drawRoundRect(16, 510, 344, 622, 13, 13, paint);
        drawText(canvas, text("运动时长", "ACTIVE TIME"), 30, 536, 11, 0xFFA8C0CF, false);
        drawText(canvas, CoachHelpers.formatDuration(e.durationSeconds), 30, 574, 25, Color.WHITE, true);
        drawText(canvas, text("平均功率", "AVG POWER"), 145, 536, 11, 0xFFA8C0CF, false);
        // The W unit is added only when a power value is present; a null value shows a bare dash.
        drawText(canvas, (e.avgPowerWatts == null ? "—" : e.avgPowerWatts + " W"), 145, 574, 22, Color.WHITE, true);
        drawText(canvas, text("平均心率", "AVG HR"), 255, 536, 11, 0xFFA8C0CF, false);
        drawText(canvas, e.avgHr == null ? "—" : String.valueOf(e.avgHr), 255, 574, 23, Color.WHITE, true);
        drawText(canvas, text("未测到的指标保留 —", "Missing measurements stay —"), 30, 608, 11, 0xFFA8C0CF, false);

        drawText(canvas, text("仅本机游戏成绩 · 不代表云同步或真人榜单", "LOCAL REPORT · NO CLOUD GAME SYNC"), 20, 648, 11, 0xFFA8C0CF, false);
        drawText(canvas, text("每一次出发，都算数。", "EVERY MOVE COUNTS."), 20, 672, 13, Color.WHITE, true);
        // Undoes the save and scale made at the start of draw.
        canvas.restore();
    }

    /**
     * Forcing alpha to 255 after setColor makes every string fully opaque, whatever alpha the
     * colour carries. Clearing the shader and setting fill keep earlier gradients and strokes from
     * affecting the text.
     */
    public final void drawText(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(255);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }

    /**
     * The language is resolved from the context on every call, so a language change is picked up
     * at the next draw.
     */
    public final String text(String zh, String en) {
        return ReportStringTable.pick(LanguageText.resolve(getContext()), zh, en);
    }

    /**
     * Normalizes the resolved language code so setResult can compare it with en, ja and fr.
     */
    private static final class LocalizedLang {
        static String of(android.content.Context context) {
            return LanguageCodes.normalize(LanguageText.resolve(context));
        }
    }
}
