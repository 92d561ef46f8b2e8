/*
 * Draws a small line chart of one recap metric. The y extremes label the left margin, and each
 * segment of stats is plotted as a gradient-filled area under a stroked line inside a fixed plot
 * box. The x range and an axis title sit below the box. Every coordinate comes from normalizing a
 * point against the min and max in stats. The constructor builds a spoken summary for
 * accessibility, and onMeasure reserves the plot height plus two text lines so that onDraw's fixed
 * offsets fit.
 */
package app.recap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;

import com.example.relay_apk.ui.widget.ShareRecapView;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.chart.MapChartSeries;
import recap.GlassesData;

import java.util.ArrayList;

public final class RecapGraphView extends View implements AiuiBindingFinishRunnable {
    public final ShareRecapView recapView;
    public final GlassesData stats;
    public final MapChartSeries labels;
    public final Paint paint = new Paint(1);
    public int textColor = Color.BLACK;
    public final float textSize;
    public final int lineColor;
    public int shadowColor = Color.WHITE;

    /**
     * X values are shown as durations when xUnit is "秒", otherwise as plain numbers. The drawn
     * labels and the content description both use this.
     */
    public final String formatValue(double value) {
        return "秒".equals(this.labels.xUnit)
                ? ShareRecapView.formatDuration(value)
                : ShareRecapView.formatNumber(value);
    }

    public RecapGraphView(ShareRecapView shareRecapView, Context context, GlassesData stats, MapChartSeries labels, int lineColor) {
        super(context);
        this.recapView = shareRecapView;
        this.stats = stats;
        this.labels = labels;
        this.lineColor = lineColor;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // Axis text is 10 sp, scaled through scaledDensity so it follows the user's font-size
        // setting.
        this.textSize = 10.0f * scaledDensity;
        // The description reads the title, an optional summary, the x-axis name and its min-to-max
        // range. It is built once here from the stats given to the constructor.
        setContentDescription((labels.title)
                + "，" + (TextUtils.isEmpty(labels.summary) ? "" : labels.summary)
                + LanguageStrings.localize(LanguageText.app, "，横轴")
                + ("秒".equals(labels.xUnit) ? LanguageStrings.localize(LanguageText.app, "运动时间") : labels.xUnit)
                + " " + formatValue(stats.minX)
                + LanguageStrings.localize(LanguageText.app, " 至 ")
                + formatValue(stats.maxX)
                + LanguageStrings.localize(LanguageText.app, "，缺测处断开"));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(this.textSize);
        // Y labels use duration format for the "秒/公里" pace unit. Both labels are measured to size
        // the left margin.
        String maxStr = "秒/公里".equals(this.labels.yUnit) ? ShareRecapView.formatDuration(this.stats.maxY) : ShareRecapView.formatNumber(this.stats.maxY);
        String minStr = "秒/公里".equals(this.labels.yUnit) ? ShareRecapView.formatDuration(this.stats.minY) : ShareRecapView.formatNumber(this.stats.minY);
        // The plot starts at least 32 dp in, or further when the wider y label plus a 6 dp gap
        // needs more room. The top (12 dp) and bottom (86 dp) are fixed offsets that onMeasure's
        // 96 dp allowance covers.
        float left = Math.max(recapView.dpToPx(32.0f), Math.max(paint.measureText(maxStr), paint.measureText(minStr)) + recapView.dpToPx(6.0f));
        float right = getWidth() - recapView.dpToPx(4.0f);
        float top = recapView.dpToPx(12.0f);
        float bottom = recapView.dpToPx(86.0f);
        // Nothing is drawn when the view is too narrow to leave any plot width.
        if (right <= left) {
            return;
        }
        Paint p = this.paint;
        p.setColor(this.textColor);
        p.setShadowLayer(recapView.dpToPx(0.8f), 0, 0, shadowColor);
        paint.setTextAlign(Paint.Align.LEFT);

        // ascent is negative, so subtracting half of it lowers the baseline and roughly centres
        // the label on the top line. For a flat series (maxY == minY), the single label is centred
        // vertically and the min label is skipped.
        canvas.drawText(maxStr, 0.0f, (this.stats.maxY == this.stats.minY ? (top + bottom) / 2f: top) - paint.ascent() / 2f, paint);
        if (this.stats.maxY != this.stats.minY) {
            canvas.drawText(minStr, 0.0f, bottom, paint);
        }
        // The shadow is cleared so the baseline rule and the plotted paths are drawn without it.
        paint.clearShadowLayer();

        paint.setColor(0x24FFFFFF);
        paint.setStrokeWidth(recapView.dpToPx(1.0f));
        canvas.drawLine(left, bottom, right, bottom, paint);

        // Each segment gets its own paths, so gaps between segments stay open. raw[0] is read
        // before the loop, so a segment needs at least one point.
        for (double[][] raw : this.stats.segments) {
            final float BASE_Y = bottom;
            final float TOP_Y = top;
            final float LEFT_X = left;
            final float RIGHT_X = right;
            float x, y = 0;
            Path path = new Path();
            Path area = new Path();
            // x maps linearly into left..right. With minX 0, maxX 600 and a point at 150, it lands
            // a quarter of the way across. A zero x range puts every point at the centre.
            x = LEFT_X + (float) (this.stats.maxX == this.stats.minX ? 0.5 : (raw[0][0] - this.stats.minX) / (this.stats.maxX - this.stats.minX)) * (RIGHT_X - LEFT_X);
            // The fill outline starts on the baseline below the first point, follows the points,
            // then drops back to the baseline below the last point, closing a region under the
            // curve.
            area.moveTo(x, BASE_Y);
            for (int j = 0; j < raw.length; j++) {
                x = LEFT_X + (float) (this.stats.maxX == this.stats.minX ? 0.5 : (raw[j][0] - this.stats.minX) / (this.stats.maxX - this.stats.minX)) * (RIGHT_X - LEFT_X);
                // y is flipped because screen y grows downward: minY sits on BASE_Y and maxY on
                // TOP_Y. A zero y range draws the series at mid height.
                y = BASE_Y - (BASE_Y - TOP_Y) * (float) (this.stats.maxY == this.stats.minY ? 0.5 : (raw[j][1] - this.stats.minY) / (this.stats.maxY - this.stats.minY));
                if (j == 0) path.moveTo(x, y); else path.lineTo(x, y);
                area.lineTo(x, y);
            }
            area.lineTo(x, BASE_Y);
            area.close();

            paint.setStyle(Paint.Style.FILL);
            int ci = this.lineColor & 0xFFFFFF;
            // The gradient keeps lineColor's RGB and swaps in a high alpha at the top and a low
            // alpha at the baseline, so the fill fades downward.
            paint.setShader(new LinearGradient(0, TOP_Y, 0, BASE_Y, ci | 0x80000000, ci | 0x08000000, Shader.TileMode.CLAMP));
            canvas.drawPath(area, paint);
            // The shader is cleared before stroking; otherwise the line would take the gradient
            // instead of lineColor.
            paint.setShader(null);

            paint.setColor(this.lineColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(recapView.dpToPx(2.0f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(path, paint);
        }

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        Paint p2 = this.paint;
        p2.setColor(this.textColor);
        int[] paletteColors = ShareRecapView.zoneColors;
        p2.setShadowLayer(recapView.dpToPx(0.8f), 0, 0, shadowColor);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // fontMetrics.top is negative, so this baseline places the top of the x labels 8 dp below
        // the plot bottom.
        float textCenterY = bottom + recapView.dpToPx(8.0f) - fontMetrics.top;
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(formatValue(this.stats.minX), left, textCenterY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(formatValue(this.stats.maxX), right, textCenterY, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        // The axis title sits one line height plus 3 dp below the range labels. For time, it names
        // the h:m:s format once maxX reaches 3600 seconds and the m:s format otherwise. For
        // distance, it wraps xUnit in the localized label.
        canvas.drawText("秒".equals(this.labels.xUnit)
                        ? (this.stats.maxX >= 3600.0 ? LanguageStrings.localize(LanguageText.app, "运动时间（时:分:秒）") : LanguageStrings.localize(LanguageText.app, "运动时间（分:秒）"))
                        : LanguageStrings.localize(LanguageText.app, "距离（") + this.labels.xUnit + "）",
                (left + right) / 2.0f,
                textCenterY + fontMetrics.bottom - fontMetrics.top + recapView.dpToPx(3.0f),
                paint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(this.textSize);
        float lineHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
        int[] paletteColors = ShareRecapView.zoneColors;
        // Height is two text lines plus 10 dp for the labels under the plot, plus 96 dp for the
        // plot area. For example, a 14 px line at density 2 gives round(28 + 20) + 192 = 240 px.
        // Width asks for 320 dp, and resolveSize lets the parent's spec override both.
        int height = Math.round(lineHeight * 2.0f + recapView.dpToPx(10.0f)) + recapView.dpToPx(96.0f);
        setMeasuredDimension(resolveSize(recapView.dpToPx(320.0f), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
