/*
 * Draws a decorative animated emblem on a fixed 272 by 272 grid scaled to the view's size: a
 * pulsing glow, two counter-rotating dashed rings, two orbiting dots and one of four scene figures
 * chosen by setScene. Every motion is a function of the seconds since startTime, and while
 * animating each onDraw schedules the next frame 33 ms later. refreshAnimation allows animation
 * only when the view is active, attached, shown and window-visible with system animators on, and
 * restarts the clock on each start. The optional iconView and labelView move with the frames and
 * are restored on stop.
 */
package com.example.relay_apk.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.relay_apk.R;

import compat.ColorResolver;

public final class OnboardingMotionView extends View {
    private static final float CLOCK_WIDTH = 272f;
    private static final float CLOCK_HEIGHT = 272f;
    private static final float CENTER = 136f;
    private static final float INNER_RADIUS = 69f;
    private static final float RING_RADIUS = 102f;
    private static final float OUTER_RADIUS = 135f;
    private static final float GLOW_RADIUS = 106f;
    /**
     * Delay between redraws, about 30 frames per second.
     */
    private static final long FRAME_MS = 33L;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path flowPath = new Path();
    public final Path arcPath = new Path();
    public final float[] positionBuffer = new float[2];
    /**
     * Sixteen precomputed dash effects with phases 0 to 15; the 7 on, 9 off pattern repeats every
     * 16 units, so these cover one whole cycle and no effect is allocated per frame.
     */
    public final DashPathEffect[] dashEffects = new DashPathEffect[16];
    public final DashPathEffect slowDash = new DashPathEffect(new float[]{3f, 4f}, 0f);
    public final DashPathEffect fastDash = new DashPathEffect(new float[]{4f, 9f}, 0f);
    public final RadialGradient glowShader = new RadialGradient(CENTER, CENTER,
            GLOW_RADIUS, new int[]{0x32FF5A1F, 0x00FF5A1F}, null, Shader.TileMode.CLAMP);
    public final LinearGradient scanShader = new LinearGradient(0f, -12f, 0f, 12f,
            new int[]{0x00000000, 0x29FF5A1F, 0x00000000}, null, Shader.TileMode.CLAMP);
    public final Matrix scanMatrix = new Matrix();
    /**
     * Built from arcPath in the constructor, so the arc has to be fully defined before this is
     * created.
     */
    public final PathMeasure pathMeasure;
    /**
     * Bar heights in grid units for scene 3; the last bar is drawn in the accent color.
     */
    public final float[] barHeights = {30f, 44f, 38f, 58f, 74f};

    public final int accentColor;
    public int scene;
    public long startTime;
    public boolean animating;
    public boolean motionActive;
    public TextView labelView;
    public ImageView iconView;

    public OnboardingMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Decorative view: not clickable, not focusable, not announced by accessibility services.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        accentColor = ColorResolver.getColor(context, R.color.fpsr_accent);
        // Flow line along y 136 with a spike between x 68 and 108, drawn dashed in scene 0.
        flowPath.moveTo(26f, 136f);
        flowPath.lineTo(68f, 136f);
        flowPath.lineTo(78f, 112f);
        flowPath.lineTo(90f, 160f);
        flowPath.lineTo(100f, 126f);
        flowPath.lineTo(108f, 136f);
        flowPath.lineTo(246f, 136f);
        // Arc from (40,206) through (136,128) to (232,66); scene 1 marks its endpoints with a dot
        // and a ring.
        arcPath.moveTo(40f, 206f);
        arcPath.cubicTo(86f, 128f, 104f, 104f, 136f, 128f);
        arcPath.cubicTo(168f, 152f, 202f, 90f, 232f, 66f);
        pathMeasure = new PathMeasure(arcPath, false);
        for (int i = 0; i < dashEffects.length; i++) dashEffects[i] = new DashPathEffect(new float[]{7f, 9f}, i);
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshAnimation();
    }

    /**
     * Also clears motionActive, so reattaching does not resume animation until
     * setMotionActive(true) is called again.
     */
    @Override public void onDetachedFromWindow() {
        motionActive = false;
        animating = false;
        resetChildViews();
        super.onDetachedFromWindow();
    }

    /**
     * Returning false leaves every touch to the parent or the views underneath.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        refreshAnimation();
    }

    @Override public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        refreshAnimation();
    }

    public void setMotionActive(boolean active) {
        motionActive = active;
        refreshAnimation();
    }

    /**
     * Returns early when the decision is unchanged, so repeated visibility callbacks do not reset
     * startTime and restart the figures; stopping resets the child views, and the final invalidate
     * draws the static frame.
     */
    public final void refreshAnimation() {
        boolean shouldAnimate = motionActive && isAttachedToWindow() && isShown()
                && getWindowVisibility() == VISIBLE && ValueAnimator.areAnimatorsEnabled();
        if (shouldAnimate == animating) return;
        animating = shouldAnimate;
        if (shouldAnimate) startTime = SystemClock.uptimeMillis();
        else resetChildViews();
        invalidate();
    }

    public final void resetChildViews() {
        if (iconView != null) iconView.setTranslationY(0f);
        if (labelView != null) labelView.setAlpha(1f);
    }

    /**
     * Clamped to 0..3: -1 becomes 0 and 9 becomes 3.
     */
    public void setScene(int scene) {
        this.scene = Math.max(0, Math.min(3, scene));
        invalidate();
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Animators can be turned off while running; this drops to the static frame and, with
        // animating now false, stops scheduling frames.
        if (animating && !ValueAnimator.areAnimatorsEnabled()) {
            animating = false;
            resetChildViews();
        }
        float t = animating ? (SystemClock.uptimeMillis() - startTime) / 1000f : 0f;
        int saved = canvas.save();
        // Draws in grid units: on a 544-pixel-wide view the x scale is 2.0, so CENTER lands at 272
        // pixels.
        canvas.scale(getWidth() / CLOCK_WIDTH, getHeight() / CLOCK_HEIGHT);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(glowShader);
        // Glow alpha swings between 135 and 245 over a 4.8 s period; the static frame uses 220.
        paint.setAlpha(animating ? (int) (Math.sin(t * 6.2831855f / 4.8f) * 55.0 + 190.0) : 220);
        canvas.drawCircle(CENTER, CENTER, GLOW_RADIUS, paint);
        paint.setShader(null);
        paint.setAlpha(255);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setPathEffect(null);
        paint.setColor(0x33FFFFFF);
        canvas.drawCircle(CENTER, CENTER, INNER_RADIUS, paint);

        int innerSave = canvas.save();
        // The inner ring turns clockwise once every 28 s, and the outer ring counterclockwise once
        // every 46 s.
        canvas.rotate(animating ? t * 360f / 28f : 0f, CENTER, CENTER);
        paint.setColor(0x22FFFFFF);
        paint.setPathEffect(slowDash);
        canvas.drawCircle(CENTER, CENTER, RING_RADIUS, paint);
        canvas.restoreToCount(innerSave);

        int outerSave = canvas.save();
        canvas.rotate(animating ? -t * 360f / 46f : 0f, CENTER, CENTER);
        paint.setColor(0x14FFFFFF);
        paint.setPathEffect(fastDash);
        canvas.drawCircle(CENTER, CENTER, OUTER_RADIUS, paint);
        canvas.restoreToCount(outerSave);
        paint.setPathEffect(null);

        // Orbits of radius 89 and 120 with periods of 11 s and 19 s, running in opposite
        // directions.
        drawOrbit(canvas, t, 89f, 11f, true);
        drawOrbit(canvas, t, 120f, 19f, false);

        switch (scene) {
            case 0 -> drawDashedPath(canvas, flowPath, t);
            case 1 -> {
                drawDashedPath(canvas, arcPath, t);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(accentColor);
                canvas.drawCircle(40f, 206f, 5f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.2f);
                canvas.drawCircle(232f, 66f, 6f, paint);
                float progress;
                if (animating) {
                    // Ping-pong along the arc: t % 8.8 divided by 4.4 gives 0..2, values above 1
                    // are mirrored, and the result is mapped into 0.03..0.97 of the arc length. At
                    // t = 6.6 this gives 1.5, mirrored to 0.5, mapped to 0.5.
                    progress = (t % 8.8f) / 4.4f;
                    if (progress > 1f) progress = 2f - progress;
                    progress = progress * 0.94f + 0.03f;
                    pathMeasure.getPosTan(progress * pathMeasure.getLength(), positionBuffer, null);
                } else {
                    pathMeasure.getPosTan(pathMeasure.getLength() * 0.03f, positionBuffer, null);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x66FF5A1F);
                canvas.drawCircle(positionBuffer[0], positionBuffer[1], 10f, paint);
                paint.setColor(accentColor);
                canvas.drawCircle(positionBuffer[0], positionBuffer[1], 4.5f, paint);
            }
            case 2 -> {
                // Triangle wave: y starts at 35, reaches 225 at mid-cycle (1.8 s) and returns at
                // 3.6 s; the static frame keeps it at 35.
                float cycle = (t % 3.6f) / 3.6f;
                float y = animating ? 35f + (1f - Math.abs(cycle * 2f - 1f)) * 190f : 35f;
                paint.setStyle(Paint.Style.FILL);
                // Moves the gradient, defined from -12 to 12, so its bright middle sits on y; the
                // solid line then marks the band's top edge.
                scanMatrix.setTranslate(0f, y);
                scanShader.setLocalMatrix(scanMatrix);
                paint.setShader(scanShader);
                canvas.drawRect(38f, y - 12f, 234f, y + 12f, paint);
                paint.setShader(null);
                paint.setColor(0x66FF5A1F);
                paint.setStrokeWidth(1f);
                canvas.drawLine(38f, y - 12f, 234f, y - 12f, paint);
            }
            case 3 -> {
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < barHeights.length; i++) {
                    // Bar i starts growing 0.08 s after the one before it and takes 0.72 s, so bar
                    // 4 is full at 1.04 s; bars stand on y 196 at x = 76 + 21i, so bar 2 spans 118
                    // to 131.
                    float entrance = animating ? Math.max(0f, Math.min(1f, (t - i * 0.08f) / 0.72f)) : 1f;
                    paint.setColor(i == 4 ? accentColor : 0x73FF5A1F);
                    float x = 76f + i * 21f;
                    canvas.drawRoundRect(x, 196f - barHeights[i] * entrance, x + 13f, 196f, 3f, 3f, paint);
                }
            }
            default -> { }
        }
        canvas.restoreToCount(saved);

        // After the first second the icon bobs up to 6dp upward (negative Y) over a 5.4 s period;
        // on a density 2.0 screen that peaks at 12 pixels.
        if (iconView != null) iconView.setTranslationY(animating
                ? getResources().getDisplayMetrics().density * -6f
                * (float) Math.sin(Math.max(0f, t - 1f) * 6.2831855f / 5.4f)
                : 0f);
        // In scene 2, after 1.2 s, the label dims to 0.55 for the last 0.3 s of each 4.2 s cycle.
        if (labelView != null && scene == 2 && animating && t > 1.2f)
            labelView.setAlpha(((t - 1.2f) % 4.2f) > 3.9f ? 0.55f : 1f);
        // Scheduling the next frame only while animating ends the redraw loop as soon as animation
        // stops.
        if (animating) postInvalidateDelayed(FRAME_MS);
    }

    /**
     * The angle starts at -π/2, the top of the circle, so at t = 0 the primary dot sits at (136,
     * 47); the primary runs clockwise on screen with a period of speed seconds, the other
     * counterclockwise. Draws a soft halo and then an accent core, and resets alpha to 255
     * afterwards because the paint is shared.
     */
    public final void drawOrbit(Canvas canvas, float t, float radius, float speed, boolean primary) {
        double angle = (primary ? 1 : -1) * 6.2831855f * t / speed + -Math.PI / 2d;
        float x = (float) Math.cos(angle) * radius + CENTER;
        float y = radius * (float) Math.sin(angle) + CENTER;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(primary ? 0x55FF5A1F : 0x33FF5A1F);
        canvas.drawCircle(x, y, primary ? 8f : 5f, paint);
        paint.setColor(accentColor);
        paint.setAlpha(primary ? 255 : 145);
        canvas.drawCircle(x, y, primary ? 3.5f : 2.25f, paint);
        paint.setAlpha(255);
    }

    public final void drawDashedPath(Canvas canvas, Path path, float t) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(accentColor);
        paint.setAlpha(135);
        // The phase advances 16 units per second and wraps with & 15, moving the dashes one full
        // pattern per second; at t = 1.3, 20 & 15 gives 4.
        int phase = animating ? ((int) (t * 16f)) & 15 : 0;
        paint.setPathEffect(dashEffects[phase]);
        canvas.drawPath(path, paint);
        // Clears the effect and alpha because the one shared Paint is reused by the next figure.
        paint.setPathEffect(null);
        paint.setAlpha(255);
    }
}
