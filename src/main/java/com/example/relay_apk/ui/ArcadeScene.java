/*
 * Paints an animated workout scene as a non-interactive Android view. The scene is a forest, river
 * or galaxy landscape with challenge overlays, an arcade target-shooting layer and, in widget
 * mode, a header, caption and progress bar. Live data arrives through update, which turns a JSON
 * payload into a RunSnapshot stored in sceneState and an ArcadeSnapshot handed to the
 * ArcadeSession. setFrame instead installs a ProgressFrame for example playback and clears
 * sceneState, and onDraw falls back to that frame whenever no live state exists. setRenderTime
 * advances the arcade clock, launches and expires shots, and updates the SegmentState tracking
 * that drawArcade reads. Scene drawing uses a 1000 by 620 unit space mapped onto the view, and all
 * helpers share one Paint, Path and RectF, so nearly every shape is preceded by setPaint or
 * setStroke.
 */
package com.example.relay_apk.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import androidx.appcompat.app.l_2;
import app.i18n.LanguageText;
import progress.Leaderboard;
import util.Interpolation;
import app.workout.ProgressFrame;
import app.workout.Theme;

import org.json.JSONObject;

/**
 * The landscape helpers, drawHorizon through drawLandscape, work only in 1000 by 620 scene units
 * and never read the view size. A caller must translate and scale the canvas first, as onDraw does
 * in both layouts.
 */
public final class ArcadeScene extends View {
    /**
     * onDraw uses this whenever frame is null, both to build the missing RunSnapshot and to drive
     * the progress bar. The clamp in the third argument evaluates to 0, because 0 already lies
     * inside 0 to 90000.
     */
    public static final ProgressFrame DEFAULT_FRAME = new ProgressFrame(
            1,
            Theme.FOREST,
            Math.max(0L, Math.min(90_000L, 0L)));
    /**
     * setFrame sets this example frame and update clears it to null. While it is null, the caption
     * shows the "ready" text.
     */
    public ProgressFrame frame;
    public boolean motionActive;
    public boolean backdropMode;
    /**
     * Holds the latest live state built by update. It stays null until the first update, and
     * setFrame sets it back to null, after which onDraw rebuilds a temporary snapshot from the
     * frame on every draw. setExampleArcade and setExampleRivalry do nothing while this is
     * non-null.
     */
    public RunSnapshot sceneState;
    public String language;
    public boolean hasViewport;
    /**
     * All helpers share this paint. setPaint resets its shader, style, colour and alpha, but the
     * text size and fake-bold set in onDraw persist until they are set again.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final RectF rect = new RectF();
    /**
     * The constructor builds these gradients once, with fixed scene coordinates. They line up with
     * the shapes only because drawLandscape runs on a canvas already scaled to 1000 by 620.
     */
    public final LinearGradient skyGradient;
    public final LinearGradient riverSkyGradient;
    public final LinearGradient ridgeGradient;
    public final LinearGradient ridgeGlowGradient;
    public final LinearGradient galaxyGradient;
    public final RadialGradient sunGradient;
    /**
     * Holds the arcade snapshot, nowMs, the shots in flight and the queued shots. update and
     * setExampleArcade feed it, setRenderTime advances it and drawArcade reads it.
     */
    public final ArcadeSession arcade;
    /**
     * The renderer's holder is cast to Leaderboard. Its activity field caches a
     * TrainingSessionState copy that the backdrop racers are drawn from.
     */
    public final RideProgressRenderer rivalry;
    public final SegmentState rpg;
    public final RectF arcadeViewport;
    public final RectF clipRect;

    public ArcadeScene(l_2 context) {
        super(context, null);
        Shader.TileMode mode = Shader.TileMode.CLAMP;
        // The sky and galaxy gradients span y 0 to 620, the full scene height. The ridge pair
        // starts at y 180, just above the road horizon at y 182 in drawLandscape.
        skyGradient = new LinearGradient(0f, 0f, 0f, 620f, -15717334, -16180972, mode);
        riverSkyGradient = new LinearGradient(0f, 0f, 0f, 620f, -15389117, -16176074, mode);
        ridgeGradient = new LinearGradient(0f, 180f, 0f, 620f, -9149889, -14407133, mode);
        ridgeGlowGradient = new LinearGradient(0f, 180f, 0f, 620f, -14254964, -16038563, mode);
        galaxyGradient = new LinearGradient(0f, 0f, 0f, 620f, -16315098, -14610117, mode);
        // Radial glow centred at (540, 155) with radius 360. drawLandscape lays it over the whole
        // galaxy scene, close to the spiral centre at (540, 145).
        sunGradient = new RadialGradient(
                540f,
                155f,
                360f,
                new int[] { -2006427955, 893153189, 2168123 },
                new float[] { 0f, 0.55f, 1f },
                mode);
        arcade = new ArcadeSession();
        rivalry = new RideProgressRenderer();
        // Starting values for target tracking. -1 marks each timestamp as unset, matching the
        // renderMs < 0 checks in setRenderTime. The target and burst positions start at x 500, the
        // horizontal centre of the 1000-unit scene.
        SegmentState segment = new SegmentState();
        segment.epoch = "";
        segment.source = "";
        segment.targetKey = "";
        segment.effect = "none";
        segment.renderMs = -1L;
        segment.aimStartMs = -1L;
        segment.hitMs = -1L;
        segment.killMs = -1L;
        segment.effectMs = -1L;
        segment.targetX = 500.0;
        segment.targetY = 150.0;
        segment.burstX = 500.0;
        segment.burstY = 150.0;
        rpg = segment;
        arcadeViewport = new RectF();
        clipRect = new RectF();
        // The view is purely decorative: it is hidden from accessibility services and is neither
        // focusable nor clickable.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        setClickable(false);
        // Keeps the widget at least 280 dp tall. setBackdrop drops this minimum to 0 in backdrop
        // mode and restores it otherwise.
        setMinimumHeight((int) dp(280f));
        // Round caps and joins are set only here and setPaint never changes them. Every stroke in
        // the scene, whether a line, arc or path outline, therefore ends rounded.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Converts the optional "arcade" object into an ArcadeSnapshot and returns null for a null
     * object. Missing strings take fixed defaults. Every integer goes through readLong, so absent,
     * negative, fractional or non-numeric values read as 0 before the caps below apply.
     */
    public static ArcadeSnapshot parseArcade(JSONObject object) {
        if (object == null) {
            return null;
        }
        ArcadeSnapshot result = new ArcadeSnapshot();
        result.epoch = object.optString("epoch", "");
        result.variant = object.optString("variant", "classic");
        result.state = object.optString("state", "waiting");
        result.source = object.optString("source", "unavailable");
        result.eventKey = object.optString("eventKey", "none");
        result.shotSequence = readLong("shotSequence", object);
        // Each cap keeps the long inside int range before the cast. shotsDelta is limited to 24,
        // and energy is limited to 100, the value drawArcade divides by 100 for its energy ring.
        result.shotsDelta = (int) Math.min(24L, readLong("shotsDelta", object));
        result.atElapsedMs = readLong("atElapsedMs", object);
        result.shotExpiresAtElapsedMs = readLong("shotExpiresAtElapsedMs", object);
        result.eventSequence = readLong("eventSequence", object);
        result.activeSceneMillis = readLong("activeSceneMillis", object);
        result.combo = (int) Math.min(9999L, readLong("combo", object));
        result.energyPercent = (int) Math.min(100L, readLong("energyPercent", object));
        // Capping hit points at one million keeps targetHp * 220 in drawArcade's health bar at
        // 220,000,000 or less, so the int product cannot overflow.
        result.targetHp = (int) Math.min(1_000_000L, readLong("targetHp", object));
        result.targetMaxHp = (int) Math.min(1_000_000L, readLong("targetMaxHp", object));
        result.xp = (int) Math.min(2147483647L, readLong("xp", object));
        // Level and wave are floored at 1. Without the floor, a missing wave would read as 0 and
        // pass the wave % 5 == 0 test that selects the larger target in drawArcade.
        result.level = (int) Math.max(1L, Math.min(9999L, readLong("level", object)));
        result.wave = (int) Math.max(1L, Math.min(999_999L, readLong("wave", object)));
        result.kills = (int) Math.min(2147483647L, readLong("kills", object));
        Object fireRate = object.opt("fireRate");
        // Any JSON number is accepted as the fire rate, with no range check. A string or a missing
        // value gives 0.
        result.fireRate = fireRate instanceof Number number ? number.doubleValue() : 0d;
        // Only a real JSON boolean true turns the shield on. The string "true" or the number 1
        // leaves it false.
        result.shield = Boolean.TRUE.equals(object.opt("shield"));
        return result;
    }

    /**
     * Reads a field as a non-negative whole number. It returns 0 for anything that is not a JSON
     * number, or is infinite, NaN, negative or fractional. For example, 42 gives 42, 12.5 and -3
     * give 0, and 1e19 is capped at 9e18, which stays below Long.MAX_VALUE.
     */
    public static long readLong(String name, JSONObject object) {
        Object value = object.opt(name);
        if (!(value instanceof Number number)) {
            return 0L;
        }
        double result = number.doubleValue();
        return Double.isFinite(result) && result >= 0d && result == Math.floor(result)
                ? (long) Math.min(9_000_000_000_000_000d, result)
                : 0L;
    }

    /**
     * Returns the fractional part in [0, 1) and wraps negatives upward: 2.25 gives 0.25 and -0.25
     * gives 0.75. The animation loops use it to turn a steadily growing time into a repeating
     * phase.
     */
    public static float fraction(float value) {
        return value - (float) Math.floor(value);
    }

    /**
     * Evaluates a quadratic Bézier on one axis: progress 0 yields start and progress 1 yields end.
     * With start 0, control 10 and end 20 at progress 0.5, the result is 0.25*0 + 0.5*10 + 0.25*20
     * = 10. Shots call it once per axis, for both the head and the tail.
     */
    public static float quadBezier(float start, float control, float end, float progress) {
        float inverse = 1f - progress;
        return inverse * inverse * start + 2f * inverse * progress * control + progress * progress * end;
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public final float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Resets the shared paint to a solid fill and drops any shader, so a gradient must be attached
     * after this call. setAlpha runs after setColor, so the alpha argument replaces the colour's
     * own alpha. Clamping it to 0..255 absorbs computed values such as alpha - index * 30 in
     * drawWakes.
     */
    public final void setPaint(int color, int alpha) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(Math.max(0, Math.min(255, alpha)));
    }

    public final void setStroke(float width, int color, int alpha) {
        setPaint(color, alpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
    }

    /**
     * Builds a five-pointed star from ten vertices 36 degrees apart, starting straight up at -90
     * degrees plus the rotation. Points alternate between the full radius and 0.43 of it. The star
     * uses whatever colour and style the caller set last, and it overwrites the shared path.
     */
    public final void drawStar(Canvas canvas, float centerX, float centerY, float size, float rotation) {
        path.rewind();
        for (int point = 0; point < 10; point++) {
            double angle = point * Math.PI / 5d + -Math.PI / 2d + rotation;
            float radius = point % 2 == 0 ? size : size * 0.43f;
            float x = centerX + (float) Math.cos(angle) * radius;
            float y = centerY + (float) Math.sin(angle) * radius;
            if (point == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    // Finish gate: a portal ring in the galaxy theme, a chequered arch otherwise.
    public final void drawHorizon(Canvas canvas, RunSnapshot state, float seconds) {
        // Everything fades with finishWeight and nothing is drawn at zero. In the galaxy theme,
        // finishProgress moves the ring centre from y 205 to 530 and grows its radius from 30 to
        // 250. At the 0.65 that update uses for a visible success, centerY is 416.25 and the
        // radius is 173.
        double finish = state.finishWeight;
        if (finish <= 0d) {
            return;
        }
        if (state.theme == Theme.GALAXY) {
            float progress = (float) state.finishProgress;
            float centerY = 325f * progress + 205f;
            float radius = 30f + 220f * progress;
            int alpha = (int) (finish * 240d);
            // The same ellipse bounds are stroked twice: first wide at a fifth of the alpha as a
            // glow, then as a crisp 6-unit ring. A thinner outer ring at 1.09 by 0.62 times the
            // radius follows.
            setStroke(35f, -5534733, alpha / 5);
            float ringHeight = radius * 0.55f;
            float ringLeft = 500f - radius;
            float ringTop = centerY - ringHeight;
            float ringRight = radius + 500f;
            float ringBottom = centerY + ringHeight;
            canvas.drawOval(ringLeft, ringTop, ringRight, ringBottom, paint);
            setStroke(6f, -3426054, alpha);
            canvas.drawOval(ringLeft, ringTop, ringRight, ringBottom, paint);
            setStroke(3f, -7016974, alpha / 2);
            float outerX = 1.09f * radius;
            float outerY = 0.62f * radius;
            canvas.drawOval(500f - outerX, centerY - outerY, outerX + 500f, centerY + outerY, paint);
            // Eighteen lights ride the ring, turning at 0.17 radians per second. Indices 0, 3, 6
            // and so on are spinning stars; the rest are dots that grow with progress.
            for (int index = 0; index < 18; index++) {
                double angle = seconds * 0.17d + index * Math.PI * 2d / 18d;
                int kind = index % 3;
                setPaint(kind == 0 ? -7519 : -4919560, alpha);
                float x = (float) Math.cos(angle) * radius + 500f;
                float y = (float) Math.sin(angle) * radius * 0.55f + centerY;
                if (kind == 0) {
                    drawStar(canvas, x, y, 4f * progress + 5f, seconds * 0.5f);
                } else {
                    canvas.drawCircle(x, y, progress * 2f + 2f, paint);
                }
            }
            return;
        }
        // Other themes draw an arch. As progress goes from 0 to 1, the base drops from y 195 to
        // 715, the half width grows from 40 to 265 and the posts lengthen from 45 to 235. At
        // progress 0.65, that gives baseY 533, halfWidth 186.25 and top 364.5.
        float progress = (float) state.finishProgress;
        float baseY = 520f * progress + 195f;
        float halfWidth = 225f * progress + 40f;
        int alpha = (int) (finish * 255d);
        // Posts and beam are first stroked wide and faint; the posts are then stroked again,
        // narrow and at full alpha.
        setStroke(19f, -14481, alpha / 4);
        float left = 500f - halfWidth;
        float top = baseY - (progress * 190f + 45f);
        canvas.drawLine(left, baseY, left, top, paint);
        float right = halfWidth + 500f;
        canvas.drawLine(right, baseY, right, top, paint);
        canvas.drawLine(left, top, right, top, paint);
        setStroke(6f, -10093, alpha);
        canvas.drawLine(left, baseY, left, top, paint);
        canvas.drawLine(right, baseY, right, top, paint);
        // Twelve blocks of width halfWidth / 6 exactly span the beam, since 12 * halfWidth / 6
        // equals the full 2 * halfWidth. They alternate between two colours.
        for (int stripe = 0; stripe < 12; stripe++) {
            setPaint(stripe % 2 == 0 ? -10093 : -15254722, alpha);
            canvas.drawRect(stripe * halfWidth / 6f + left, top - 9f, (stripe + 1) * halfWidth / 6f + left,
                    top + 9f, paint);
        }
        // Twenty-five sparkles loop at 0.18 per second, each with its own phase. Even and odd
        // stars go to opposite sides, and each rises 140 units as its alpha falls to 0.
        for (int star = 0; star < 25; star++) {
            float offset = fraction(star * 0.119f + 0.18f * seconds);
            float x = (370f * offset + 30f) * (star % 2 == 0 ? -1 : 1) + 500f;
            float y = (float) Math.sin(star * 2.3d) * 100f + 280f - 140f * offset;
            setPaint(star % 3 == 0 ? -8264489 : -12426, (int) ((1f - offset) * alpha));
            canvas.drawCircle(x, y, star % 4 + 3, paint);
        }
    }

    // Small monster that chases the rider.
    public final void drawRower(Canvas canvas, RunSnapshot state, float seconds) {
        // pursuerProgress moves the monster up to 65 units left and from y 420 down to 485, and
        // scales it from 0.48 to 0.98. It also bobs 8 units at 4 radians per second. The body is
        // drawn around the origin, and the saved canvas state is restored at the end.
        if (state.chaseWeight <= 0d) {
            return;
        }
        int save = canvas.save();
        float pursuit = (float) state.pursuerProgress * 65f;
        canvas.translate(765f - pursuit, (float) Math.sin(seconds * 4f) * 8f + (pursuit + 420f));
        float scale = (float) state.pursuerProgress * 0.5f + 0.48f;
        canvas.scale(scale, scale);
        int alpha = (int) (state.chaseWeight * 255d);
        int halfAlpha = alpha / 2;
        setPaint(-16376805, halfAlpha);
        canvas.drawOval(-70f, 65f, 70f, 86f, paint);
        boolean galaxy = state.theme == Theme.GALAXY;
        setPaint(galaxy ? -4875288 : -9518708, alpha);
        canvas.drawOval(-65f, -55f, 65f, 75f, paint);
        canvas.drawOval(-64f, -87f, -18f, -21f, paint);
        canvas.drawOval(18f, -87f, 64f, -21f, paint);
        setPaint(-3414622, alpha);
        canvas.drawOval(-33f, 0f, 33f, 61f, paint);
        setPaint(-328985, alpha);
        canvas.drawCircle(-24f, -13f, 15f, paint);
        canvas.drawCircle(24f, -13f, 15f, paint);
        setPaint(-15386838, alpha);
        canvas.drawCircle(-21f, -10f, 6f, paint);
        canvas.drawCircle(21f, -10f, 6f, paint);
        setStroke(4f, -14327997, alpha);
        path.rewind();
        path.moveTo(-14f, 16f);
        path.quadTo(0f, 32f, 14f, 16f);
        canvas.drawPath(path, paint);
        if (galaxy) {
            setStroke(4f, -4855563, halfAlpha);
            canvas.drawOval(-84f, -32f, 84f, 10f, paint);
            setPaint(-7519, alpha);
            drawStar(canvas, 0f, -108f, 12f, seconds * 0.7f);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Draws the collect challenge: the approaching pickup, three counter dots and a burst after
     * each collection. Everything fades with collectWeight, and nothing is drawn at zero.
     */
    public final void drawPickups(Canvas canvas, RunSnapshot state, boolean boat) {
        double weight = state.collectWeight;
        if (weight <= 0d) {
            return;
        }
        int alpha = (int) (weight * 255d);
        float life = (float) state.pickupProgress;
        // The approaching pickup shows only while fewer than three items are collected. It sways
        // 22 units sideways. Because its y uses life squared, it accelerates down from y 204 to
        // 519 while its radius grows from 13 to 37. At life 0.5, it sits at y 282.75 with radius
        // 25.
        if (state.collectedCount < 3) {
            float x = (float) Math.sin(state.progressMillis * 0.0006d) * 22f + 500f;
            float y = life * life * 315f + 204f;
            float radius = 24f * life + 13f;
            setPaint(-10116, alpha / 5);
            canvas.drawCircle(x, y, 2.2f * radius, paint);
            // This colour serves the buoy and crate shapes; the galaxy branch overrides it at once
            // with its own star colour.
            setPaint(boat ? -29087 : -15541, alpha);
            if (state.theme == Theme.GALAXY) {
                setPaint(-7519, alpha);
                drawStar(canvas, x, y, radius * 1.25f, state.progressMillis * 0.0007f);
                setStroke(2f, -2509569, alpha / 2);
                canvas.drawCircle(x, y, radius * 1.8f, paint);
            } else if (boat) {
                canvas.drawOval(x - radius, y - 0.4f * radius, x + radius, 0.5f * radius + y, paint);
                setStroke(3f, -1442817, alpha);
                float mastTop = y - 2.5f * radius;
                canvas.drawLine(x, y, x, mastTop, paint);
                setPaint(-15541, alpha);
                path.rewind();
                path.moveTo(x, mastTop);
                path.lineTo(1.3f * radius + x, y - 1.8f * radius);
                path.lineTo(x, y - radius * 1.4f);
                path.close();
                canvas.drawPath(path, paint);
            } else {
                float left = x - radius;
                float top = y - radius;
                float right = x + radius;
                float bottom = y + radius;
                canvas.drawRoundRect(left, top, right, bottom, 6f, 6f, paint);
                setStroke(4f, -8957142, alpha);
                canvas.drawLine(left, y, right, y, paint);
                canvas.drawLine(x, top, x, bottom, paint);
            }
        }
        // Counter dots sit at x 65, 91 and 117; one is filled for each item collected so far.
        for (int index = 0; index < 3; index++) {
            setPaint(index < state.collectedCount ? -12443 : -13545912, alpha);
            canvas.drawCircle(index * 26 + 65, 45f, 8f, paint);
        }
        int collected = state.collectedCount;
        // A burst plays just after each collection, while life is below 0.22, and once more after
        // the third item. The final burst is timed from 36,000 ms of progress over 1,500 ms, so at
        // 36,750 ms it is 0.5. It is negative before 36,000 and reaches 1 at 37,500, and the range
        // check draws nothing in either case. For the other collections, life 0.11 gives a burst
        // of 0.5.
        if (collected > 0 && (life < 0.22f || collected == 3)) {
            float burst = collected == 3
                    ? Math.min(1f, (state.progressMillis - 36_000L) / 1500f)
                    : life / 0.22f;
            if (burst >= 0f && burst < 1f) {
                for (int particle = 0; particle < 12; particle++) {
                    double angle = particle * Math.PI * 2d / 12d;
                    float fade = 1f - burst;
                    setPaint(-10119, (int) (alpha * fade));
                    canvas.drawCircle(
                            (75f * burst + 28f) * (float) Math.cos(angle) + 500f,
                            (58f * burst + 20f) * (float) Math.sin(angle) + 485f,
                            fade * 3f + 4f,
                            paint);
                }
            }
        }
    }

    // Rival the player is overtaking.
    public final void drawBanner(Canvas canvas, RunSnapshot state, boolean rower) {
        // Nothing is drawn when overtakeWeight is zero. rivalProgress slides the rival from (535,
        // 220) at scale 0.32 to (680, 660) at scale 1.14. The boat value picks the runner icon on
        // water and the bike icon otherwise. The time passed in is one second ahead of the value
        // the player's icon receives.
        double weight = state.overtakeWeight;
        if (weight <= 0d) {
            return;
        }
        float gap = (float) state.rivalProgress;
        float x = 145f * gap + 535f;
        float y = 440f * gap + 220f;
        float scale = gap * 0.82f + 0.32f;
        int alpha = (int) (weight * 255d);
        if (rower) {
            RunShareHelper.drawRunnerIcon(
                    canvas, paint, path, rect, x, y, scale, state.progressMillis / 1000f + 1f, -7675147,
                    -2165260, alpha);
        } else {
            RunShareHelper.drawBikeIcon(
                    canvas, paint, path, rect, x, y, scale, state.progressMillis / 1000f + 1f, -6495280, alpha);
        }
    }

    /**
     * Draws the chase on water as three wave lines plus spray. Everything is placed lower as
     * pursuerProgress rises (baseY from 337 to 437) and fades with chaseWeight.
     */
    public final void drawWakes(Canvas canvas, RunSnapshot state, float seconds) {
        double weight = state.chaseWeight;
        if (weight <= 0d) {
            return;
        }
        float baseY = (float) state.pursuerProgress * 100f + 337f;
        int alpha = (int) (weight * 180d);
        // Each line is six cubic segments, each 78 units wide, running from x 270 to 738; their
        // heights swing with time and segment index. The lines sit 24 units apart and get thinner
        // (8, 6, then 4). Each is also 30 alpha steps fainter, and setPaint stops the alpha at 0
        // for a weak weight.
        for (int index = 0; index < 3; index++) {
            path.rewind();
            float offset = index * 24;
            float startY = baseY + offset;
            path.moveTo(270f, startY);
            for (int segment = 0; segment < 6; segment++) {
                float startX = segment * 78 + 270;
                float swell = (float) Math.sin(seconds * 2f + segment) * 10f + 18f;
                path.cubicTo(
                        startX + 15f,
                        baseY - swell + offset,
                        startX + 45f,
                        swell * 0.7f + baseY + offset,
                        startX + 78f,
                        startY);
            }
            boolean galaxy = state.theme == Theme.GALAXY;
            setStroke(8 - index * 2, index == 0 ? -1245185 : galaxy ? -4416782 : -9905177, alpha - index * 30);
            canvas.drawPath(path, paint);
        }
        for (int index = 0; index < 12; index++) {
            float offset = fraction(index * 0.173f + 0.6f * seconds);
            float fade = 1f - offset;
            setPaint(-3146753, (int) (alpha * fade));
            canvas.drawCircle(index * 35 + 300, baseY - 10f - offset * 65f, fade * 3f + 2f, paint);
        }
    }

    /**
     * Draws one pine in local units, with its base at the origin and its tip at y -170, then
     * scales it. The canvas is saved and restored around the tree, so the caller keeps its
     * transform. Odd and even indices alternate the canopy colour.
     */
    public final void drawTree(Canvas canvas, float x, float baseY, float scale, int index) {
        int save = canvas.save();
        canvas.translate(x, baseY);
        canvas.scale(scale, scale);
        setPaint(-15257819, 160);
        canvas.drawOval(-50f, -4f, 50f, 14f, paint);
        setPaint(-9153215, 255);
        canvas.drawRoundRect(-8f, -82f, 8f, 3f, 4f, 4f, paint);
        setPaint(index % 2 == 0 ? -14913456 : -14128318, 255);
        path.rewind();
        path.moveTo(0f, -170f);
        path.lineTo(-56f, -69f);
        path.lineTo(-29f, -69f);
        path.lineTo(-72f, -29f);
        path.quadTo(0f, -5f, 72f, -29f);
        path.lineTo(29f, -69f);
        path.lineTo(56f, -69f);
        path.close();
        canvas.drawPath(path, paint);
        setStroke(4f, -10049941, 110);
        canvas.drawLine(-22f, -70f, 0f, -123f, paint);
        canvas.restoreToCount(save);
    }

    /**
     * Paints the full scene for the theme, then layers pickups, rival, chaser, finish gate and
     * player in that order, so later layers cover earlier ones. When living is true, the rival
     * banner and the player icon are left out because onDraw's backdrop draws the racers itself.
     */
    public final void drawLandscape(Canvas canvas, RunSnapshot state, boolean boat, boolean living) {
        if (state.theme == Theme.GALAXY) {
            float seconds = state.progressMillis / 1000f;
            // The alpha is set to 255 before the shader is attached, since the paint alpha scales
            // a shader fill. The shader comes second because setPaint clears it.
            setPaint(-1, 255);
            paint.setShader(galaxyGradient);
            canvas.drawRect(0f, 0f, 1000f, 620f, paint);
            paint.setShader(sunGradient);
            canvas.drawRect(0f, 0f, 1000f, 620f, paint);
            paint.setShader(null);

            // Draws three spiral arms 120 degrees apart, each with 31 points around (540, 145).
            // The radius grows from 10 to 265, the arms are squashed to 0.34 vertically, and they
            // turn at 0.008 radians per second.
            for (int arm = 0; arm < 3; arm++) {
                path.rewind();
                for (int star = 0; star <= 30; star++) {
                    double angle = seconds * 0.008d + (star * 0.155d + arm * Math.PI * 2d / 3d);
                    float radius = star * 8.5f + 10f;
                    float x = (float) Math.cos(angle) * radius + 540f;
                    float y = (float) Math.sin(angle) * radius * 0.34f + 145f;
                    if (star == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                setStroke(9 - arm * 2, arm == 1 ? -7872531 : -4286224, 85);
                canvas.drawPath(path, paint);
            }
            // Sixty-eight stars get their positions from the index times fixed fractions, so the
            // positions are identical every frame. x drifts 0.8 units per second and wraps through
            // fraction. Alpha twinkles between 85 and 130. Indices 0, 13, 26, 39, 52 and 65 also
            // get a small cross.
            for (int star = 0; star < 68; star++) {
                float position = star;
                float x = fraction(0.0008f * seconds + 0.618034f * position) * 1000f;
                float y = fraction(position * 0.381966f) * 620f;
                int alpha = (int) ((Math.sin(seconds * 0.6d + star) * 0.5d + 0.5d) * 45d) + 85;
                int kind = star % 5;
                setPaint(kind == 0 ? -2639617 : -1246977, alpha);
                canvas.drawCircle(x, y, kind == 0 ? 2.6f : 1.1f, paint);
                if (star % 13 == 0) {
                    setStroke(1f, -1319169, alpha / 2);
                    canvas.drawLine(x - 5f, y, x + 5f, y, paint);
                    canvas.drawLine(x, y - 5f, x, y + 5f, paint);
                }
            }
            // The planet is rotated -22 degrees around (800, 104). The whole ring is stroked first
            // and the body covers part of it. The lower half of the ring, 0 to 180 degrees, is
            // then stroked again over the body.
            int planetSave = canvas.save();
            canvas.rotate(-22f, 800f, 104f);
            setStroke(12f, -4543745, 125);
            canvas.drawOval(708f, 79f, 892f, 129f, paint);
            setPaint(-8754760, 255);
            canvas.drawCircle(800f, 104f, 49f, paint);
            setPaint(-5796658, 180);
            canvas.drawArc(751f, 55f, 849f, 153f, 195f, 150f, true, paint);
            setStroke(5f, -2893313, 170);
            canvas.drawArc(708f, 79f, 892f, 129f, 0f, 180f, false, paint);
            canvas.restoreToCount(planetSave);

            path.rewind();
            path.moveTo(470f, 197f);
            path.cubicTo(430f, 300f, 280f, 436f, -180f, 620f);
            path.lineTo(1180f, 620f);
            path.cubicTo(720f, 436f, 570f, 300f, 530f, 197f);
            path.close();
            setPaint(boat ? -12873283 : -9940808, boat ? 75 : 55);
            canvas.drawPath(path, paint);
            for (int edge = -1; edge <= 1; edge += 2) {
                path.rewind();
                path.moveTo(edge * 30 + 500, 197f);
                path.cubicTo(
                        edge * 70 + 500,
                        300f,
                        edge * 178 + 500,
                        436f,
                        edge * 680 + 500,
                        620f);
                setStroke(3f, boat ? -8788755 : -5794571, 125);
                canvas.drawPath(path, paint);
            }
            // Nine rings approach the viewer. Depth loops from 0 to 1 at 0.058 per second, and
            // squaring it makes each ring speed up and widen near the bottom. At depth 0.5, a ring
            // has half width 200 and sits at y 304.5.
            for (int index = 0; index < 9; index++) {
                float depth = fraction(0.058f * seconds + index / 9f);
                float perspective = depth * depth;
                float x = 680f * perspective + 30f;
                float y = perspective * 430f + 197f;
                setStroke(depth * 2f + 1f, index % 2 == 0 ? -6559245 : -4087302, (int) (depth * 65f) + 30);
                float swell = depth * 18f;
                canvas.drawOval(500f - x, y - 3f - swell, x + 500f, y + 3f + swell, paint);
            }
            // Eighteen streaks fan out from (500, 210), and each keeps a fixed direction taken
            // from its index. Their speed rises with pursuerProgress, from 0.11 to 0.19 per
            // second. Length and alpha grow with depth.
            for (int streak = 0; streak < 18; streak++) {
                float depth = fraction(streak * 0.173f + ((float) state.pursuerProgress * 0.08f + 0.11f) * seconds);
                double angle = streak * 2.39996d;
                float radius = depth * depth * 650f + 35f;
                float x = (float) Math.cos(angle) * radius + 500f;
                float y = 150f * depth + ((float) Math.sin(angle) * radius * 0.65f + 210f);
                setStroke(depth * 2f + 1f, streak % 3 == 0 ? -2509313 : -6559245, (int) (110f * depth));
                canvas.drawLine(
                        x,
                        y,
                        (35f * depth + 6f) * (float) Math.cos(angle) + x,
                        (depth * 22f + 4f) * (float) Math.sin(angle) + y,
                        paint);
            }
            drawPickups(canvas, state, boat);
            if (!living) {
                drawBanner(canvas, state, boat);
            }
            if (boat) {
                drawWakes(canvas, state, seconds);
            } else {
                drawRower(canvas, state, seconds);
            }
            drawHorizon(canvas, state, seconds);
            // Unless onDraw draws the racers, the galaxy player gets a faint pad and two beams.
            // The player bobs 5 units sideways at 1.8 radians per second.
            if (!living) {
                setPaint(boat ? -8066833 : -4612865, 24);
                canvas.drawOval(412f, 536f, 588f, 568f, paint);
                setStroke(3f, -4672001, 130);
                canvas.drawLine(466f, 544f, 444f, 610f, paint);
                canvas.drawLine(534f, 544f, 556f, 610f, paint);
                float hover = (float) Math.sin(seconds * 1.8d) * 5f;
                if (boat) {
                    RunShareHelper.drawRunnerIcon(
                            canvas, paint, path, rect, hover + 500f, 512f, 1.12f, seconds,
                            -3953665, -2165260, 255);
                } else {
                    RunShareHelper.drawBikeIcon(
                            canvas, paint, path, rect, hover + 500f, 505f, 1.12f, seconds,
                            -5448202, 255);
                }
            }
            return;
        }
        // seconds comes from progressMillis, which update derives from distance, so the scenery
        // scrolls with the workout rather than with wall time.
        float seconds = state.progressMillis / 1000f;
        setPaint(-1, 255);
        paint.setShader(boat ? riverSkyGradient : skyGradient);
        canvas.drawRect(0f, 0f, 1000f, 620f, paint);
        paint.setShader(null);
        setPaint(boat ? -7090482 : -10868, 45);
        canvas.drawCircle(720f, 95f, 49f, paint);

        // Two hill silhouettes are drawn, farther first, so the nearer one covers the base of the
        // farther.
        setPaint(boat ? -11105638 : -13081783, 255);
        path.rewind();
        path.moveTo(0f, 230f);
        path.cubicTo(160f, 80f, 245f, 215f, 405f, 139f);
        path.cubicTo(545f, 58f, 740f, 220f, 1000f, 115f);
        path.lineTo(1000f, 620f);
        path.lineTo(0f, 620f);
        path.close();
        canvas.drawPath(path, paint);
        setPaint(boat ? -14131359 : -14595017, 255);
        path.rewind();
        path.moveTo(0f, 190f);
        path.cubicTo(180f, 230f, 285f, 110f, 480f, 191f);
        path.cubicTo(650f, 252f, 815f, 125f, 1000f, 208f);
        path.lineTo(1000f, 620f);
        path.lineTo(0f, 620f);
        path.close();
        canvas.drawPath(path, paint);

        // The road or river runs from the horizon at y 182 out past both edges. It is filled with
        // a gradient, then edged by two separate strokes so the bottom of the shape gets no
        // outline.
        path.rewind();
        path.moveTo(460f, 182f);
        path.cubicTo(451f, 290f, 280f, 370f, -140f, 620f);
        path.lineTo(1140f, 620f);
        path.cubicTo(720f, 380f, 558f, 290f, 540f, 182f);
        path.close();
        paint.setShader(boat ? ridgeGlowGradient : ridgeGradient);
        canvas.drawPath(path, paint);
        paint.setShader(null);
        setStroke(4f, boat ? -8135726 : -2707094, 100);
        path.rewind();
        path.moveTo(460f, 182f);
        path.cubicTo(451f, 290f, 280f, 370f, -140f, 620f);
        canvas.drawPath(path, paint);
        path.rewind();
        path.moveTo(540f, 182f);
        path.cubicTo(558f, 290f, 720f, 380f, 1140f, 620f);
        canvas.drawPath(path, paint);

        // Eight depth bands loop at 0.035 per second, squared for perspective. At depth 0.5, a
        // band sits at y 299.5 with spread 195, so the land trees stand at x 260 and 740 with
        // scale 0.6. The right tree is 15 units lower and uses the other colour.
        for (int index = 0; index < 8; index++) {
            float depth = fraction(0.035f * seconds + index / 8f);
            float perspective = depth * depth;
            float y = perspective * 470f + 182f;
            float x = perspective * 520f + 65f;
            if (boat) {
                setStroke(depth * 3f + 1f, -5509136, 65);
                canvas.drawLine(500f - 0.45f * x, y, 500f - 0.14f * x, y - depth * 6f, paint);
                canvas.drawLine(0.15f * x + 500f, depth * 4f + y, 0.46f * x + 500f, y, paint);
                for (int side : new int[] { -1, 1 }) {
                    setPaint(-11298190, 230);
                    float centerX = (x + 30f) * side + 500f;
                    float radiusX = 36f * depth;
                    float radiusY = depth * 8f;
                    canvas.drawOval(centerX - radiusX, y - radiusY, centerX + radiusX, y + radiusY, paint);
                }
            } else {
                setStroke(depth * 4f + 2f, -2375036, 65);
                canvas.drawLine(500f, y, 500f, 24f * depth + (y + 10f), paint);
                float treeScale = depth * 0.9f + 0.15f;
                drawTree(canvas, 500f - x - 45f, y, treeScale, index);
                drawTree(canvas, x + 500f + 45f, y + 15f, treeScale, index + 1);
            }
        }

        // Kinds 0, 1 and 2 give alpha 45, 63 and 81 and radius 1.5, 2.5 and 3.5.
        for (int particle = 0; particle < 18; particle++) {
            float position = particle;
            float x = fraction(0.006f * seconds + 0.3819f * position) * 1000f;
            float y = fraction(position * 0.229f - 0.012f * seconds) * 500f + 55f;
            int color = boat ? -4590092 : -8568;
            int kind = particle % 3;
            setPaint(color, kind * 18 + 45);
            canvas.drawCircle(x, y, kind + 1.5f, paint);
        }
        drawPickups(canvas, state, boat);
        if (!living) {
            drawBanner(canvas, state, boat);
        }

        if (boat) {
            drawWakes(canvas, state, seconds);
        } else {
            drawRower(canvas, state, seconds);
        }
        drawHorizon(canvas, state, seconds);

        float hover = (float) Math.sin(seconds * 1.8d) * 5f;
        if (!living) {
            if (boat) {
                RunShareHelper.drawRunnerIcon(
                        canvas, paint, path, rect, hover + 500f, 512f, 1.12f, seconds, -17053,
                        -2165260, 255);
            } else {
                RunShareHelper.drawBikeIcon(
                        canvas, paint, path, rect, hover + 500f, 505f, 1.12f, seconds, -19638, 255);
            }
        }

        // Alpha is chaseWeight times the remaining depth, so the trails vanish when there is no
        // chase and fade as they near the bottom.
        for (int trail = 0; trail < 10; trail++) {
            float depth = fraction(trail * 0.183f + seconds * 0.55f);
            float side = trail % 2 == 0 ? -1f : 1f;
            setStroke(depth * 2f + 2f, boat ? -4655622 : -11892,
                    (int) (state.chaseWeight * (1f - depth) * 90d));
            canvas.drawLine(
                    (290f * depth + 180f) * side + 500f,
                    300f * depth + 280f,
                    (310f * depth + 190f) * side + 500f,
                    292f + depth * 315f,
                    paint);
        }
    }

    /**
     * Draws the arcade layer in view coordinates from a copy of the session's current snapshot,
     * and does nothing while its epoch is empty. On water, the rower_rpg variant draws target,
     * cannons, shots and hit effects, and it needs a viewport. Every other variant draws energy
     * contours and event bursts.
     */
    public final void drawArcade(Canvas canvas, RunSnapshot state, boolean boat) {
        ArcadeSession machine = arcade;
        ArcadeSnapshot snapshot = machine.current.copy();
        if (snapshot.epoch.isEmpty()) {
            return;
        }
        boolean rpgMode = boat && "rower_rpg".equals(snapshot.variant);
        if (rpgMode && !hasViewport) {
            return;
        }
        int save = canvas.save();
        // The region is the viewport clamped to the view, or else a band from 12 to 83 percent of
        // the height; on a 1000-pixel-tall view that is y 120 to 830. An inverted or zero-size
        // region restores the canvas and returns. Otherwise clip, translate and scale map the
        // region to 1000 by 620 units.
        float left = hasViewport ? Math.max(0f, arcadeViewport.left) : 0f;
        float top = hasViewport ? Math.max(0f, arcadeViewport.top) : getHeight() * 0.12f;
        float right = hasViewport ? Math.min(getWidth(), arcadeViewport.right) : getWidth();
        float bottom = hasViewport ? Math.min(getHeight(), arcadeViewport.bottom) : getHeight() * 0.83f;
        if (right <= left || bottom <= top) {
            canvas.restoreToCount(save);
            return;
        }
        canvas.clipRect(left, top, right, bottom);
        canvas.translate(left, top);
        canvas.scale((right - left) / 1000f, (bottom - top) / 620f);
        boolean galaxy = state.theme == Theme.GALAXY;

        if (rpgMode) {
            RideProgressRenderer renderer = rivalry;
            // The rival lane is drawn here unless the backdrop already shows the racers.
            if (!backdropMode || !renderer.isSportMatch(boat)) {
                // The lane covers scene x 20 to 980 and y 315 to 615. Inside it, a 1000 by 300
                // space is scaled by 0.96 horizontally and 1 vertically.
                RectF lane = new RectF(20f, 315f, 980f, 615f);
                boolean running = motionActive;
                String shownLanguage = language == null ? LanguageText.resolveLanguage(getContext()) : language;
                if (!lane.isEmpty()) {
                    Leaderboard board = (Leaderboard) renderer.holder;
                    if (board.hasState()) {
                        TrainingSessionState racer = ((TrainingSessionState) board.state).copy();
                        // Racers animate as live only while motion is active and the session
                        // status is "active".
                        boolean live = running && "active".equals(racer.status);
                        boolean rowing = "rowing".equals(racer.sport);
                        int laneSave = canvas.save();
                        canvas.clipRect(lane);
                        canvas.translate(lane.left, lane.top);
                        canvas.scale(lane.width() / 1000f, lane.height() / 300f);
                        renderer.setPaintColor(galaxy ? -1726144439 : -1726982296);
                        // The lane is a perspective trapezoid, from x 270..730 at the top to
                        // 15..985 at the bottom. It is drawn with the renderer's own path and
                        // paint.
                        Path lanePath = (Path) renderer.pathOrSummary;
                        lanePath.rewind();
                        lanePath.moveTo(270f, 0f);
                        lanePath.lineTo(730f, 0f);
                        lanePath.lineTo(985f, 300f);
                        lanePath.lineTo(15f, 300f);
                        lanePath.close();
                        canvas.drawPath(lanePath, (Paint) renderer.paintOrPanel);
                        // Leaderboard.rivalPoint places each rival from its index and distance.
                        // Heart rate sets the height: y = (heartRate - 140) * 0.48 + 65, clamped
                        // to 80..245, so 200 gives 93.8 and 140 gives 80. Size is at least 0.675.
                        // The label joins the lane name, a middle dot and the formatted distance,
                        // and sits 48 times the point scale above the rider.
                        for (int rival = 0; rival < 3; rival++) {
                            double[] distances = racer.zoneBounds;
                            RacerPoint point = Leaderboard.rivalPoint(rival, distances[rival]);
                            if (point.visible) {
                                float y = Math.max(80f, Math.min(245f, (point.heartRate - 140f) * 0.48f + 65f));
                                float pointScale = point.scale;
                                float size = Math.max(0.9f, pointScale) * 0.75f;
                                int[] colors = RideProgressRenderer.colors;
                                renderer.drawRider(canvas, point.x, y, size, colors[rival], rowing, galaxy,
                                        racer.elapsedMillis, live, point.highlighted);
                                String label = LanguageText.laneName(shownLanguage, rival, true) + " \u00b7 "
                                        + LanguageText.formatValue(distances[rival], true, shownLanguage);
                                renderer.drawLabel(canvas, label, point.x, y - pointScale * 48f, 28f, colors[rival],
                                        true);
                            }
                        }
                        // The player rider is always drawn at (602, 266) with scale 0.65,
                        // unhighlighted, under the centred pursuit heading.
                        renderer.drawRider(canvas, 602f, 266f, 0.65f, -525569, rowing, galaxy, racer.elapsedMillis,
                                live, false);
                        renderer.drawLabel(canvas, LanguageText.getPresentation(shownLanguage, "pursuit"), 500f, 27f,
                                31f, -1515009, true);
                        canvas.restoreToCount(laneSave);
                    }
                }
            }
            int accent = galaxy ? -3888897 : -8851978;
            SegmentState segment = rpg;
            double targetX = segment.targetX;
            double targetY = segment.targetY;
            // Aim fills over 450 ms from aimStartMs. The hit, kill and effect windows last 340,
            // 650 and 700 ms from their stored timestamps, and each shows only while aiming.
            double aim = segment.aiming ? SegmentState.progress(segment.renderMs, segment.aimStartMs, 450L) : 0d;
            boolean hitVisible = segment.aiming && SegmentState.isWithin(segment.renderMs, segment.hitMs, 340L);
            double hitProgress = SegmentState.progress(segment.renderMs, segment.hitMs, 340L);
            boolean killVisible = segment.aiming && SegmentState.isWithin(segment.renderMs, segment.killMs, 650L);
            double killProgress = SegmentState.progress(segment.renderMs, segment.killMs, 650L);
            boolean effectVisible = segment.aiming
                    && SegmentState.isWithin(segment.renderMs, segment.effectMs, 700L);
            double effectProgress = SegmentState.progress(segment.renderMs, segment.effectMs, 700L);
            double burstX = segment.burstX;
            double burstY = segment.burstY;
            long effectSeed = segment.effectSeed;
            String effect = segment.effect;
            float x = (float) targetX;
            float y = (float) targetY;
            // Every fifth wave brings a larger boss target.
            float size = snapshot.wave % 5 == 0 ? 95f : 58f;
            // The target and its bar are drawn only when targetMaxHp is above zero, which also
            // guards the division in the bar width below.
            if (snapshot.targetMaxHp > 0) {
                setPaint(accent, 22);
                float glowX = 1.65f * size;
                float glowY = 0.9f * size;
                canvas.drawOval(x - glowX, y - glowY, x + glowX, y + glowY, paint);
                // Galaxy targets are a saucer: a hull oval, a diamond outline, two side beams and
                // a core. Other themes get a five-point hull that is filled and then outlined,
                // plus a mast, a spar and a wake oval.
                if (galaxy) {
                    setPaint(-15196097, 230);
                    float hullX = 1.35f * size;
                    float hullY = size * 0.65f;
                    float hullBottom = y + hullY;
                    canvas.drawOval(x - hullX, y - hullY, x + hullX, hullBottom, paint);
                    setStroke(5f, accent, 230);
                    path.rewind();
                    path.moveTo(x - size, y);
                    path.lineTo(x, y - size);
                    path.lineTo(x + size, y);
                    path.lineTo(x, hullBottom);
                    path.close();
                    canvas.drawPath(path, paint);
                    for (int side : new int[] { -1, 1 }) {
                        setStroke(8f, -8594433, 185);
                        float reach = side * size;
                        canvas.drawLine(reach * 0.65f + x, y, reach * 1.8f + x, y + 16f, paint);
                    }
                    setPaint(-9856, 235);
                    canvas.drawCircle(x, y, 0.2f * size, paint);
                } else {
                    setPaint(-14451300, 195);
                    path.rewind();
                    float crest = y - size;
                    path.moveTo(x, crest);
                    float wingRight = x + size;
                    float wingY = y - 8f;
                    path.lineTo(wingRight, wingY);
                    float baseHalf = 0.6f * size;
                    float baseY = y + size;
                    path.lineTo(x + baseHalf, baseY);
                    path.lineTo(x - baseHalf, baseY);
                    float wingLeft = x - size;
                    path.lineTo(wingLeft, wingY);
                    path.close();
                    canvas.drawPath(path, paint);
                    setStroke(5f, accent, 240);
                    canvas.drawPath(path, paint);
                    canvas.drawLine(x, crest, x, baseY, paint);
                    canvas.drawLine(wingLeft, wingY, wingRight, wingY, paint);
                    setStroke(3f, -7541004, 110);
                    float wake = 1.6f * size;
                    rect.set(x - wake, baseY - 8f, wake + x, baseY + 20f);
                    canvas.drawOval(rect, paint);
                }
                setPaint(-15523790, 230);
                float barY = y - size;
                rect.set(x - 110f, barY - 32f, x + 110f, barY - 20f);
                canvas.drawRoundRect(rect, 6f, 6f, paint);
                setPaint(snapshot.targetHp == 0 ? -9735296 : accent, 230);
                float barLeft = rect.left;
                // The fill width is targetHp * 220 / targetMaxHp, and the division is done in
                // float because the cast applies to the product. 300 of 1000 hit points gives 66
                // units. At 0 hit points, the bar switches colour.
                rect.right = (float) (snapshot.targetHp * 220) / snapshot.targetMaxHp + barLeft;
                canvas.drawRoundRect(rect, 6f, 6f, paint);
                // The reticle closes in from size + 70 to size + 18 as aim rises; with size 58 and
                // aim 0.5 it is 102. Above 0.97 aim it switches colour. Its four 34-degree arcs
                // start at 25, 115, 205 and 295 degrees. The tick marks close in from 28 to 12
                // units off centre.
                float aimValue = (float) aim;
                float aimRest = 1f - aimValue;
                float reticle = 52f * aimRest + (size + 18f);
                int reticleColor = aimValue > 0.97f ? -6490410 : accent;
                setStroke(4f, reticleColor, (int) (aimValue * 135f) + 80);
                float reticleLeft = x - reticle;
                float reticleHalf = reticle * 0.65f;
                float reticleTop = y - reticleHalf;
                float reticleRight = reticle + x;
                float reticleBottom = reticleHalf + y;
                rect.set(reticleLeft, reticleTop, reticleRight, reticleBottom);
                for (int quarter = 0; quarter < 4; quarter++) {
                    canvas.drawArc(rect, quarter * 90 + 25, 34f, false, paint);
                }
                float tick = aimRest * 16f + 12f;
                setStroke(3f, reticleColor, (int) (aimValue * 90f) + 110);
                float tickLeft = x - tick;
                canvas.drawLine(tickLeft - 12f, y, tickLeft, y, paint);
                float tickRight = x + tick;
                canvas.drawLine(tickRight, y, tickRight + 12f, y, paint);
                float tickTop = y - tick;
                canvas.drawLine(x, tickTop - 8f, x, tickTop, paint);
                float tickBottom = y + tick;
                canvas.drawLine(x, tickBottom, x, tickBottom + 8f, paint);
                // Once aiming starts, an outer arc sweeps clockwise from the top by aim times 360
                // degrees.
                if (aimValue > 0f) {
                    setStroke(2f, reticleColor, 105);
                    rect.set(reticleLeft - 9f, reticleTop - 6f, reticleRight + 9f, reticleBottom + 6f);
                    canvas.drawArc(rect, -90f, aimValue * 360f, false, paint);
                }
            }
            // Two mirrored cannons stand at x 110 and 890. side flips every horizontal offset, so
            // both barrels lean 13 units toward the centre at their tops.
            for (int side : new int[] { -1, 1 }) {
                float baseX = side * 390f + 500f;
                setPaint(-15389629, 230);
                path.rewind();
                path.moveTo(baseX - side * 44, 595f);
                path.lineTo(baseX - side * 28, 475f);
                path.lineTo(baseX + side * 16, 458f);
                path.lineTo(baseX + side * 50, 595f);
                path.close();
                canvas.drawPath(path, paint);
                setStroke(8f, accent, 220);
                float tilt = side * 13;
                canvas.drawLine(baseX, 575f, baseX - tilt, 465f, paint);
                setStroke(3f, -1115649, 190);
                canvas.drawLine(baseX + tilt, 570f, baseX, 470f, paint);
            }
            if (snapshot.shield) {
                setStroke(6f, accent, 175);
                rect.set(170f, 365f, 830f, 730f);
                canvas.drawArc(rect, 195f, 150f, false, paint);
                setStroke(20f, accent, 45);
                canvas.drawArc(rect, 195f, 150f, false, paint);
            }
            // Each shot is drawn for 600 ms after firedMs, the same life that setRenderTime uses
            // when pruning. Even ids start at x 122 and odd ids at x 878. id % 5 spreads the
            // impact points 8 units apart, from -16 to +16 around the target.
            long now = machine.nowMs;
            for (int index = 0; index < machine.shotCount; index++) {
                ShotSpawn shot = index >= 0 && index < machine.shotCount ? machine.shots[index] : null;
                long fired = shot.firedMs;
                if (now >= fired) {
                    long age = now - fired;
                    if (age < 600L) {
                        float t = (float) Math.max(0d, Math.min(1d, age / 600d));
                        long id = shot.id;
                        float sideSign = id % 2L == 0L ? -1f : 1f;
                        float startX = 378f * sideSign + 500f;
                        float endX = x + (id % 5L - 2L) * 8L;
                        float endY = y + 6f;
                        // The control point lies 65 percent of the way to the target plus 36 units
                        // outward, with y 315, so shots arc upward from y 470. The tail trails the
                        // head by 0.18 of the flight: at age 300 ms, t is 0.5 and the tail is at
                        // 0.32.
                        float controlX = 36f * sideSign + (endX * 0.65f + 0.35f * startX);
                        float tailT = Math.max(0f, t - 0.18f);
                        float headX = quadBezier(startX, controlX, endX, t);
                        float headY = quadBezier(470f, 315f, endY, t);
                        float tailX = quadBezier(startX, controlX, endX, tailT);
                        float tailY = quadBezier(470f, 315f, endY, tailT);
                        setStroke(19f, accent, 45);
                        canvas.drawLine(tailX, tailY, headX, headY, paint);
                        setStroke(8f, accent, 210);
                        canvas.drawLine(tailX, tailY, headX, headY, paint);
                        setStroke(3f, -983553, 245);
                        canvas.drawLine(tailX, tailY, headX, headY, paint);
                        setPaint(-1, 245);
                        canvas.drawCircle(headX, headY, 4.8f, paint);
                        // A muzzle flash fills the first 16 percent of the flight (96 ms),
                        // shrinking and fading to zero.
                        if (t < 0.16f) {
                            float flash = 1f - t / 0.16f;
                            setPaint(accent, (int) (150f * flash));
                            canvas.drawCircle(startX, 470f, 23f * flash, paint);
                            setStroke(4f, -6495, (int) (230f * flash));
                            float spread = sideSign * 15f * flash;
                            canvas.drawLine(startX - spread, 470f - flash * 18f, startX + spread, flash * 8f + 470f,
                                    paint);
                        }
                    }
                }
            }
            // The hit flash at the current target is an ellipse growing from 16 to 84 units wide,
            // plus four diagonal rays, all fading with t.
            if (hitVisible) {
                float t = (float) hitProgress;
                float spread = 68f * t + 16f;
                float fade = 1f - t;
                setStroke(5f, -6750, (int) (210f * fade));
                float half = spread * 0.55f;
                rect.set(x - spread, y - half, x + spread, y + half);
                canvas.drawOval(rect, paint);
                setStroke(4f, -1, (int) (fade * 225f));
                for (int ray = 0; ray < 4; ray++) {
                    double angle = ray * Math.PI / 2d + Math.PI / 4d;
                    float rayX = (float) Math.cos(angle) * spread + x;
                    float rayY = (float) Math.sin(angle) * spread * 0.55f + y;
                    canvas.drawLine(rayX, rayY, Interpolation.extend(rayX, x, 1.2f, x),
                            Interpolation.extend(rayY, y, 1.2f, y), paint);
                }
            }
            // The kill burst is centred on burstX and burstY, where the target was when the kill
            // was recorded, so it plays at the old spot even after the next target appears.
            // effectSeed rotates the 24 shards.
            if (killVisible) {
                float t = (float) killProgress;
                float centerX = (float) burstX;
                float centerY = (float) burstY;
                float grow = 145f * t;
                float ring = 35f + grow;
                float fade = 1f - t;
                setStroke(7f, accent, (int) (190f * fade));
                float ringY = 0.45f * ring;
                rect.set(centerX - ring, centerY - ringY, ring + centerX, ringY + centerY);
                canvas.drawOval(rect, paint);
                setStroke(3f, -9322, (int) (fade * 170f));
                rect.inset(-14f, -6f);
                canvas.drawOval(rect, paint);
                for (int shard = 0; shard < 24; shard++) {
                    double angle = effectSeed * 0.31d + shard * Math.PI * 2d / 24d;
                    int kind = shard % 3;
                    float distance = (kind * 0.12f + 0.75f) * (grow + 20f);
                    float shardX = (float) Math.cos(angle) * distance + centerX;
                    float shardY = (float) Math.sin(angle) * distance * 0.46f + centerY;
                    setPaint(kind == 0 ? -7775 : accent, (int) (200f * fade));
                    path.rewind();
                    path.moveTo(shardX - 6f, shardY + 3f);
                    path.lineTo(shardX + 2f, shardY - 8f);
                    path.lineTo(shardX + 7f, shardY + 5f);
                    path.close();
                    canvas.drawPath(path, paint);
                }
            }
            // The level_up and energy_burst effects draw an open ring that grows from 50 to 150
            // units; level_up has its own colour.
            if (effectVisible) {
                float t = (float) effectProgress;
                float ring = 100f * t + 50f;
                setStroke(5f, "level_up".equals(effect) ? -9846 : accent, (int) (180f * (1f - t)));
                float ringY = 0.5f * ring;
                rect.set(x - ring, y - ringY, x + ring, y + ringY);
                canvas.drawArc(rect, -150f, 300f, false, paint);
            }
        } else {
            // Draws three contours whose alpha follows energyPercent, from 24 to 69. Their widths
            // are 170, 265 and 360 at rows 90, 208 and 326, and the shape depends on the theme.
            int sceneColor = galaxy ? -3558657 : boat ? -7540238 : -10373;
            float energyRing = snapshot.energyPercent / 100f;
            for (int index = 0; index < 3; index++) {
                float y = index * 118 + 90;
                float width = index * 95 + 170;
                setStroke(index + 3, sceneColor, (int) (energyRing * 45f) + 24);
                if (galaxy) {
                    rect.set(500f - width, y - 35f, width + 500f, y + 45f);
                    canvas.drawOval(rect, paint);
                } else if (boat) {
                    path.rewind();
                    path.moveTo(500f - width, y);
                    path.cubicTo(430f, y - 35f, 570f, y + 35f, width + 500f, y);
                    canvas.drawPath(path, paint);
                } else {
                    path.rewind();
                    path.moveTo(500f - width, y + 100f);
                    path.cubicTo(500f - width, y - 80f, width + 500f, y - 80f, width + 500f, y + 100f);
                    canvas.drawPath(path, paint);
                }
            }
            // The arc sweeps 280 degrees at 100 percent energy, so 50 percent gives 140 degrees.
            setStroke(5f, sceneColor, (int) (energyRing * 110f) + 70);
            rect.set(350f, 460f, 650f, 550f);
            canvas.drawArc(rect, 20f, energyRing * 280f, false, paint);
            if (snapshot.shield) {
                setStroke(5f, sceneColor, 165);
                rect.set(275f, 310f, 725f, 585f);
                canvas.drawArc(rect, 195f, 150f, false, paint);
            }
            String event = machine.lastEvent;
            if (!"none".equals(event) && machine.isActive() && machine.isRecent()) {
                long eventMs = machine.eventMs;
                long nowMs;
                double elapsed;
                // elapsed is the time since the event divided by 900 ms, clamped to 0..1. An unset
                // event time, or one still in the future, gives 0.
                if (eventMs >= 0L && (nowMs = machine.nowMs) >= eventMs) {
                    elapsed = Math.max(0d, Math.min(1d, (nowMs - eventMs) / 900d));
                } else {
                    elapsed = 0d;
                }
                float progress = (float) elapsed;
                // target_clear and level_up emit 32 particles, energy_burst 24 and any other event
                // 12, so the cap of 48 is never reached. eventSequence rotates the pattern from
                // one event to the next.
                int particles = "target_clear".equals(event) || "level_up".equals(event) ? 32
                        : "energy_burst".equals(event) ? 24 : 12;
                for (int index = 0; index < Math.min(48, particles); index++) {
                    double angle = snapshot.eventSequence * 0.37d + index * Math.PI * 2d / particles;
                    int kind = index % 3;
                    float distance = (kind * 0.16f + 0.7f) * (160f * progress + 20f);
                    float x = (float) Math.cos(angle) * distance + 500f;
                    // Particles spread to a radius of 20 to 180 units, flattened to 0.7
                    // vertically, and sink up to 45 units as the square of progress grows.
                    float y = progress * progress * 45f + ((float) Math.sin(angle) * distance * 0.7f + 350f);
                    float fade = 1f - progress;
                    setPaint(kind == 0 ? -6754 : sceneColor, (int) (210f * fade));
                    if ("target_clear".equals(event)) {
                        path.rewind();
                        path.moveTo(x - 5f, y + 3f);
                        path.lineTo(x + 2f, y - 7f);
                        path.lineTo(x + 6f, y + 5f);
                        path.close();
                        canvas.drawPath(path, paint);
                    } else {
                        canvas.drawCircle(x, y, fade * 4f + 2f, paint);
                    }
                }
                if ("level_up".equals(event) || "energy_burst".equals(event) || "resume".equals(event)) {
                    setStroke(5f, sceneColor, (int) (200f * (1f - progress)));
                    float grow = progress * 170f;
                    float rise = progress * 90f;
                    rect.set(455f - grow, 320f - rise, 545f + grow, 380f + rise);
                    canvas.drawOval(rect, paint);
                }
            }
        }
        canvas.restoreToCount(save);
        setPaint(-1, 255);
    }

    /**
     * Applies one live payload. It picks the language, updates the rivalry renderer, rebuilds
     * sceneState, feeds the arcade session and clears any example frame.
     */
    public final void update(JSONObject payload, String sport, Theme theme) {
        String requested = payload.optString("language4", payload.optString("language", ""));
        // Only zh, ja, en and fr are accepted, and language4 takes precedence over language.
        // Anything else, including an empty string, falls back to the context language.
        language = !"zh".equals(requested) && !"ja".equals(requested) && !"en".equals(requested)
                && !"fr".equals(requested) ? LanguageText.resolveLanguage(getContext()) : requested;
        JSONObject rivalryJson = payload.optJSONObject("rivalry");
        rivalry.updateFromJson(rivalryJson, false);
        boolean rowing = "rowing".equals(sport);
        // Kind 2 means a rowing or rower sport and 1 means anything else. It is also the sport
        // code that onDraw checks for the water scene.
        int kind = !rowing && !"rower".equals(sport) ? 1 : 2;
        // The requested theme only counts if it is galaxy. Otherwise rowing gets the river and
        // every other sport gets the forest.
        Theme shownTheme = theme == Theme.GALAXY ? theme : kind == 2 ? Theme.RIVER : Theme.FOREST;
        RunSnapshot previous = sceneState;
        RunSnapshot next = new RunSnapshot();
        next.epoch = "";
        next.mode = "";
        next.sport = kind;
        next.theme = shownTheme;
        next.epoch = payload.optString("epoch");
        next.mode = payload.optString("mode");
        boolean live = payload.optBoolean("telemetryFresh", false)
                && payload.optBoolean("movementConfirmed", false);
        // With stale telemetry on the same sport, epoch and mode, every scene value is carried
        // over, so the picture freezes in place. With stale data for a new sport, epoch or mode,
        // the new snapshot keeps its initial values.
        if (!live && previous != null && previous.sport == kind && previous.epoch.equals(next.epoch)
                && previous.mode.equals(next.mode)) {
            next.progressMillis = previous.progressMillis;
            next.collectWeight = previous.collectWeight;
            next.overtakeWeight = previous.overtakeWeight;
            next.chaseWeight = previous.chaseWeight;
            next.finishWeight = previous.finishWeight;
            next.pickupProgress = previous.pickupProgress;
            next.rivalProgress = previous.rivalProgress;
            next.pursuerProgress = previous.pursuerProgress;
            next.finishProgress = previous.finishProgress;
            next.collectedCount = previous.collectedCount;
        } else if (live) {
            // Distance drives scene time: metres times 1000, divided by 3 on water or by 7
            // otherwise, capped at 1e12. For example, 21 metres gives 7,000 ms on water and 3,000
            // ms on land.
            next.progressMillis = (long) Math.min(1E12,
                    RunSnapshot.readClamped(payload, "progressMeters", 0d, 1E9) * 1000d / (kind == 2 ? 3 : 7));
            boolean adventure = "adventure".equals(payload.optString("mode"));
            String challenge = payload.optString("challenge");
            String prefix = kind == 2 ? "rower_" : "bike_";
            // Challenge weights are 0 or 1 and are set only in adventure mode. The challenge name
            // is the sport prefix plus buoys or collect, plus overtake, or plus wave or chase.
            next.collectWeight = adventure && prefix.concat(kind == 2 ? "buoys" : "collect").equals(challenge)
                    ? 1d : 0d;
            next.overtakeWeight = adventure && prefix.concat("overtake").equals(challenge) ? 1d : 0d;
            next.chaseWeight = adventure && prefix.concat(kind == 2 ? "wave" : "chase").equals(challenge)
                    ? 1d : 0d;
            next.pickupProgress = RunSnapshot.readClamped(payload, "pickupProgress", 0d, 1d);
            next.collectedCount = (int) RunSnapshot.readClamped(payload, "collectedCount", 0d, 3d);
            // Gaps become closeness: rivalProgress is 1 - gap / 36 and pursuerProgress is 1 - gap
            // / 26. A rival gap of 9 metres therefore gives 0.75, and a pursuer gap of 13 metres
            // gives 0.5.
            next.rivalProgress = 1d - RunSnapshot.readClamped(payload, "rivalGapMeters", 36d, 36d) / 36d;
            next.pursuerProgress = 1d - RunSnapshot.readClamped(payload, "pursuerGapMeters", 26d, 26d) / 26d;
            // A visible success shows the finish gate at full weight with a fixed progress of
            // 0.65.
            double finish = payload.optBoolean("successVisible", false) ? 1d : 0d;
            next.finishWeight = finish;
            next.finishProgress = finish > 0d ? 0.65d : 0d;
            // Exhibition payloads may override each weight and the finish progress. The values
            // computed above are passed as the fallback argument to readClamped.
            if (payload.optBoolean("liveExhibition", false)) {
                next.collectWeight = RunSnapshot.readClamped(payload, "contentCollectWeight", next.collectWeight, 1d);
                next.overtakeWeight = RunSnapshot.readClamped(payload, "contentOvertakeWeight", next.overtakeWeight,
                        1d);
                next.chaseWeight = RunSnapshot.readClamped(payload, "contentChaseWeight", next.chaseWeight, 1d);
                next.finishWeight = RunSnapshot.readClamped(payload, "contentFinishWeight", next.finishWeight, 1d);
                next.finishProgress = RunSnapshot.readClamped(payload, "contentFinishProgress", next.finishProgress,
                        1d);
            }
        }
        sceneState = next;
        ArcadeSnapshot snapshot = parseArcade(payload.optJSONObject("arcade"));
        // Without fresh, confirmed movement, a rower_rpg snapshot is forced to "waiting" with
        // shotsDelta 0 before the session sees it.
        if (kind == 2 && snapshot != null && "rower_rpg".equals(snapshot.variant)
                && (!payload.optBoolean("telemetryFresh", false)
                        || !payload.optBoolean("movementConfirmed", false))) {
            snapshot.state = "waiting";
            snapshot.shotsDelta = 0;
        }
        boolean boat = kind == 2;
        ArcadeSession machine = arcade;
        // Live updates pass false as the last argument; setExampleArcade passes true.
        machine.apply(snapshot, boat, false);
        if (!machine.isActive()) {
            rpg.resetTracking();
        }
        // Live data replaces any example frame. The caption then shows the ready text, and the
        // progress bar uses DEFAULT_FRAME.
        frame = null;
        invalidate();
    }

    /**
     * Clears the leaderboard, cached activity, motion flag, shots and target tracking, so a
     * reattached view starts without stale racers or shots in flight.
     */
    @Override
    public final void onDetachedFromWindow() {
        RideProgressRenderer renderer = rivalry;
        ((Leaderboard) renderer.holder).reset();
        renderer.activity = null;
        motionActive = false;
        ArcadeSession machine = arcade;
        machine.motionActive = false;
        machine.clearShots();
        rpg.resetTracking();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ProgressFrame current = frame == null ? DEFAULT_FRAME : frame;
        RunSnapshot state = sceneState;
        if (state == null) {
            state = new RunSnapshot();
            state.epoch = "";
            state.mode = "";
            // The frame fields map one to one: stageIndex becomes the sport code, device the theme
            // and clockTicks the progress time. The four bands become the challenge weights, and
            // the rest become the progress values and collected count.
            state.sport = current.stageIndex;
            state.theme = current.device;
            state.progressMillis = current.clockTicks;
            state.collectWeight = current.bandA;
            state.overtakeWeight = current.bandB;
            state.chaseWeight = current.bandC;
            state.finishWeight = current.bandD;
            state.pickupProgress = current.blend;
            state.rivalProgress = current.glow;
            state.pursuerProgress = current.wind;
            state.finishProgress = current.sparkle;
            state.collectedCount = current.segment;
        }
        boolean boat = state.sport == 2;
        if (backdropMode) {
            canvas.drawColor(-16184048);
            int save = canvas.save();
            // Scaling by the larger ratio makes the scene cover the whole view, and the overflow
            // is cropped evenly on both sides. For a 2000 by 620 pixel view, the scale is 2, the
            // scene is 1240 pixels tall and it is shifted up by 310.
            float scale = Math.max(getWidth() / 1000f, getHeight() / 620f);
            canvas.translate((getWidth() - scale * 1000f) / 2f, (getHeight() - scale * 620f) / 2f);
            canvas.scale(scale, scale);
            RideProgressRenderer renderer = rivalry;
            // When the renderer matches the current sport, the racers are drawn here and
            // drawLandscape leaves out its own rival and player.
            boolean living = renderer.isSportMatch(boat);
            drawLandscape(canvas, state, boat, living);
            if (living) {
                // clipRect is the visible part of the scene, in scene units. In the 2000 by 620
                // example, it spans y 155 to 465 across the full width.
                float scaledWidth = getWidth() / scale;
                float scaledHeight = getHeight() / scale;
                clipRect.set((1000f - scaledWidth) / 2f, (620f - scaledHeight) / 2f,
                        (scaledWidth + 1000f) / 2f, (scaledHeight + 620f) / 2f);
                boolean galaxy = state.theme == Theme.GALAXY;
                boolean running = motionActive;
                // The player colour matches the one drawLandscape gives the player icon in each
                // theme and sport.
                int accent = galaxy
                        ? (boat ? -3953665 : -5448202)
                        : (boat ? -17053 : -19638);
                if (!clipRect.isEmpty() && renderer.isSportMatch(boat)) {
                    TrainingSessionState racer = ((TrainingSessionState) ((Leaderboard) renderer.holder).state).copy();
                    boolean playerLive = running && "active".equals(racer.status);
                    TrainingSessionState cached = (TrainingSessionState) renderer.activity;
                    // The cached copy is refreshed when it is missing, when the session or sport
                    // changes, or while the player is live. Otherwise the stored copy keeps being
                    // drawn, so a paused session holds still.
                    if (cached == null
                            || !cached.sessionId.equals(racer.sessionId)
                            || !((TrainingSessionState) renderer.activity).sport.equals(racer.sport)
                            || playerLive) {
                        renderer.activity = racer.copy();
                    }
                    TrainingSessionState display = (TrainingSessionState) renderer.activity;
                    // Each rival's depth is (heartRate - 140) / 480, clamped to 0..1, so 380 gives
                    // 0.5. The player, index 3, always uses a fixed depth and stays visible.
                    float[] strength = new float[4];
                    boolean[] visible = { true, true, true, true };
                    for (int index = 0; index < 3; index++) {
                        RacerPoint rival = Leaderboard.rivalPoint(index, display.zoneBounds[index]);
                        strength[index] = Math.max(0f, Math.min(1f, (rival.heartRate - 140f) / 480f));
                        visible[index] = rival.visible;
                    }
                    strength[3] = 0.7708333f;
                    // Draw the racers from the farthest to the nearest.
                    int[] ranking = new int[] { 0, 1, 2, 3 };
                    // An exchange sort puts the racers in ascending depth. Depths 0.5, 0.2, 0.9
                    // and the player's 0.77 yield the order 1, 0, 3, 2.
                    for (int left = 0; left < 4; left++) {
                        for (int right = left + 1; right < 4; right++) {
                            if (strength[ranking[left]] > strength[ranking[right]]) {
                                int value = ranking[left];
                                ranking[left] = ranking[right];
                                ranking[right] = value;
                            }
                        }
                    }
                    int clipSave = canvas.save();
                    canvas.clipRect(clipRect);
                    float seconds = (float) (display.elapsedMillis / 1000d);
                    for (int position = 0; position < 4; position++) {
                        int index = ranking[position];
                        if (!visible[index]) {
                            continue;
                        }
                        // Rivals 0 and 1 keep lanes 0 and 1, the player takes lane 2 and rival 2
                        // moves to lane 3.
                        int lane = index == 3 ? 2 : index == 2 ? 3 : index;
                        float depth = strength[index];
                        // The four lanes spread over 40 to 98 percent of the clip width as depth
                        // rises. On a 1000-unit clip at depth 0.5, the width is 690 and lane 0 is
                        // centred at x 241.25.
                        float width = (0.58f * depth + 0.4f) * clipRect.width();
                        float x = ((lane + 0.5f) / 4f - 0.5f) * width + clipRect.centerX();
                        // Scale follows depth from 0.28 to 1, capped so the model (232 units wide
                        // on water, 72 on land) fits 88 percent of its lane. A 151.8-unit boat
                        // lane allows 0.654, so a depth scale of 0.64 stands. The player's boat
                        // uses up to 1.12, limited to 52 percent of the clip width.
                        float depthScale = index == 3 ? 1.12f : 0.72f * depth + 0.28f;
                        float laneSize = width / 4f * 0.88f;
                        float modelWidth = boat ? 232f : 72f;
                        float bodyScale = Math.min(depthScale, laneSize / modelWidth);
                        float drawScale = index == 3 && boat
                                ? Math.min(1.12f, clipRect.width() * 0.52f / 232f)
                                : bodyScale;
                        // Vertical position blends a far line with a near line. The far line is
                        // the horizon (182, or 197 in galaxy) kept between 12 and 40 percent down
                        // the clip; the near line is one footprint above the bottom. With clip y
                        // 155 to 465, scale 0.64 and depth 0.5, far is 192.2, near is 413.8 and
                        // the racer stands at 303.
                        float laneTop = clipRect.height() * 0.12f + clipRect.top;
                        float horizon = galaxy ? 197f : 182f;
                        float farY = Math.max(laneTop, Math.min(horizon, clipRect.height() * 0.4f + clipRect.top));
                        float footprint = 80f * bodyScale;
                        float nearY = clipRect.bottom - Math.max(8f, footprint);
                        float charY = Math.max(bodyScale * 112f + clipRect.top,
                                Math.min(clipRect.bottom - footprint, (nearY - farY) * depth + farY));
                        int laneSave = canvas.save();
                        canvas.translate(x, charY);
                        canvas.scale(drawScale, drawScale);
                        // Racers use the renderer's own paint, path and bounds, not the view's
                        // shared ones.
                        int color = index == 3 ? accent : RideProgressRenderer.colors[index];
                        RectF racerBounds = (RectF) renderer.boundsOrPayload;
                        Path racerPath = (Path) renderer.pathOrSummary;
                        Paint racerPaint = (Paint) renderer.paintOrPanel;
                        if (boat) {
                            RunShareHelper.drawRunnerIcon(canvas, racerPaint, racerPath, racerBounds, 0f, 0f, 1f,
                                    seconds, color, index == 3 ? -2165260 : galaxy ? -14341547 : -14267291, 255);
                        } else {
                            RunShareHelper.drawBikeIcon(canvas, racerPaint, racerPath, racerBounds, 0f, 0f, 1f,
                                    seconds, color, 255);
                        }
                        canvas.restoreToCount(laneSave);
                    }
                    canvas.restoreToCount(clipSave);
                }
            }
            canvas.restoreToCount(save);
            // A gradient sized to the view height is allocated on every draw and laid over the
            // whole view. The arcade layer is then drawn on top in view coordinates.
            setPaint(-1, 255);
            paint.setShader(new LinearGradient(
                    0f, 0f, 0f, getHeight(), new int[] { 268568073, 402785801, 939656713 },
                    new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
            paint.setShader(null);
            drawArcade(canvas, state, boat);
            return;
        }

        String resolvedLanguage = language == null
                ? LanguageText.resolveLanguage(getContext())
                : language;
        // Header and footer each take the larger of a dp minimum and a multiple of the text size,
        // and the panel keeps at least 40 dp. At density and font scale 2 on a 620-pixel-tall
        // view: border 24, header 88, footer 140, and the panel ends at 480.
        float border = dp(12f);
        float headerHeight = Math.max(dp(44f), sp(13f) * 2.5f);
        float footerHeight = Math.max(dp(70f), sp(12f) * 4.5f);
        float sceneBottom = Math.max(dp(40f) + headerHeight, getHeight() - footerHeight);
        canvas.drawColor(-16184048);
        setPaint(-19638, 255);
        paint.setTextSize(sp(13f));
        paint.setFakeBoldText(true);
        // ascent is negative, so subtracting it puts the top of the text at 10 dp.
        canvas.drawText(LanguageText.getPresentation(resolvedLanguage, "exhibition"), border, dp(10f)
                - paint.ascent(), paint);
        String sampleLabel = LanguageText.getPresentation(resolvedLanguage, "sample");
        paint.setTextSize(sp(11f));
        float sampleWidth = paint.measureText(sampleLabel);
        canvas.drawText(sampleLabel, getWidth() - border - sampleWidth,
                dp(10f) - paint.ascent(), paint);
        paint.setFakeBoldText(false);
        // The panel is clipped to a rounded rect and scaled to 1000 by 620 units. max(1, ...)
        // keeps both scale factors positive on a tiny view.
        int widgetSave = canvas.save();
        rect.set(border, headerHeight, getWidth() - border, sceneBottom);
        path.rewind();
        path.addRoundRect(rect, dp(14f), dp(14f), Path.Direction.CW);
        canvas.clipPath(path);
        canvas.translate(border, headerHeight);
        canvas.scale(Math.max(1f, getWidth() - 2f * border) / 1000f,
                Math.max(1f, sceneBottom - headerHeight) / 620f);
        // living is false here, so drawLandscape draws the rival and the player. The arcade layer
        // follows the restore, so it is drawn in view coordinates outside the panel clip.
        drawLandscape(canvas, state, boat, false);
        canvas.restoreToCount(widgetSave);
        drawArcade(canvas, state, boat);
        setPaint(-1510926, 255);
        paint.setTextSize(sp(12f));
        paint.setFakeBoldText(true);
        float textTop = dp(9f) + sceneBottom;
        // With no frame, the caption is the ready text. Language index 0 uses the frame title and
        // index 1 the subtitle. Any other index uses built-in text, Japanese for index 2 and
        // French otherwise, chosen by full-run status, then the asset key suffix, then galaxy or
        // rower.
        ProgressFrame shown = frame;
        String phase;
        if (shown == null) {
            phase = LanguageText.getPresentation(resolvedLanguage, "ready");
        } else {
            int languageIndex = LanguageText.getLanguageIndex(resolvedLanguage);
            phase = switch (languageIndex) {
                case 0 -> shown.title;
                case 1 -> shown.subtitle;
                default -> {
                    boolean japanese = languageIndex == 2;
                    boolean galaxy = shown.device == Theme.GALAXY;
                    boolean rower = shown.stageIndex == 2;
                    if (shown.isFullRun) {
                        if (galaxy) {
                            yield japanese ? "90秒の銀河ハイライト体験が完了しました" : "Démonstration galactique de 90 secondes terminée";
                        }
                        yield japanese ? "90秒のハイライト体験が完了しました" : "Démonstration de 90 secondes terminée";
                    }
                    String assetKey = shown.assetKey;
                    if (assetKey.endsWith("_finish")) {
                        if (galaxy) {
                            yield japanese ? "星雲を抜け、ゴールの光輪へ" : "Traversez la nébuleuse vers le portail d’arrivée";
                        }
                        if (rower) {
                            yield japanese ? "波しぶきを抜け、ゴールへ" : "Traversez les embruns vers l’arrivée";
                        }
                        yield japanese ? "光の帯を抜け、ゴールへ" : "Traversez les lumières vers l’arrivée";
                    }
                    if (assetKey.endsWith("_chase")) {
                        if (galaxy) {
                            yield rower
                                    ? (japanese ? "銀河のエネルギー波に沿って穏やかに進む" : "Glissez le long de la vague d’énergie galactique")
                                    : (japanese ? "宇宙の仲間と流星群を追いかける" : "Un compagnon spatial rejoint la poursuite des météores");
                        }
                        yield rower
                                ? (japanese ? "波が来ました。滑らかなリズムを保ちましょう" : "Suivez la vague avec des coups de rame fluides")
                                : (japanese ? "小さな仲間が追いかけてきます。穏やかに進みましょう" : "Avancez tranquillement ; un petit monstre vous suit");
                    }
                    if (assetKey.endsWith("_overtake")) {
                        if (galaxy) {
                            yield japanese ? "宇宙の仲間に追いつき、惑星の輪を一緒に通る" : "Dépassez votre compagnon sous les anneaux planétaires";
                        }
                        yield rower
                                ? (japanese ? "前方の仲間と並び、滑らかに追い越す" : "Rejoignez votre compagnon et dépassez-le en douceur")
                                : (japanese ? "前方の仲間に近づき、穏やかに追い越す" : "Rejoignez votre compagnon et dépassez-le tranquillement");
                    }
                    if (assetKey.endsWith("_collect")) {
                        if (galaxy) {
                            yield japanese ? "銀河の航路で輝く星の補給を集める" : "Collectez les étoiles lumineuses sur la voie galactique";
                        }
                        if (rower) {
                            yield japanese ? "川に沿って前方のブイを順に集める" : "Suivez la rivière et collectez les bouées";
                        }
                        yield japanese ? "森の道に沿って前方の補給を順に集める" : "Suivez le sentier et collectez les provisions";
                    }
                    if (galaxy) {
                        yield japanese ? "星空へ出発し、銀河の奥へ進む" : "Partez sous les étoiles vers les profondeurs de la galaxie";
                    }
                    if (rower) {
                        yield japanese ? "静かな川の入り江から出発" : "Partez d’un méandre paisible";
                    }
                    yield japanese ? "森の入口から出発" : "Partez à l’entrée de la forêt";
                }
            };
        }
        float maxWidth = getWidth() - 2f * border;
        float lineY = textTop - paint.ascent();
        float lineHeight = paint.descent() - paint.ascent() + dp(3f);
        // At most two lines; the second one is cut with an ellipsis.
        int lines = 0;
        int offset = 0;
        // breakText counts how many characters fit in maxWidth. A zero count stops the loop, since
        // offset would otherwise never advance.
        while (lines < 2 && offset < phase.length()) {
            int count = paint.breakText(phase, offset, phase.length(), true, maxWidth, null);
            if (count <= 0) {
                break;
            }
            int next = offset + count;
            // On the first line only, a break inside a word moves back to the last space if that
            // space lies past the middle of the fitted run. With 40 characters fitting and a space
            // at 25, the line ends at 25, but a space at 10 keeps all 40. Text without spaces
            // breaks wherever breakText stopped.
            if (next < phase.length() && lines + 1 < 2) {
                int space = phase.lastIndexOf(' ', next);
                if (space > offset + count / 2) {
                    next = space;
                }
            }
            String line = phase.substring(offset, next).trim();
            lines++;
            // If text remains after the second line, characters are dropped from its end until the
            // line plus an ellipsis fits.
            if (lines == 2 && next < phase.length()) {
                while (!line.isEmpty() && paint.measureText(line + "…") > maxWidth) {
                    line = line.substring(0, line.length() - 1);
                }
                line += "…";
            }
            canvas.drawText(line, border, lineY, paint);
            lineY += lineHeight;
            offset = next;
            while (offset < phase.length() && phase.charAt(offset) == ' ') {
                offset++;
            }
        }
        // contentBottom is the descent of the last drawn line. The footer goes 5 dp below it, but
        // never lower than 10 dp above the bottom of the view.
        float contentBottom = lineY - lineHeight + paint.descent();
        paint.setFakeBoldText(false);
        setPaint(-6575698, 255);
        paint.setTextSize(sp(10f));
        canvas.drawText(LanguageText.getPresentation(resolvedLanguage, "example_footer"), border,
                Math.min(getHeight() - dp(10f), contentBottom + dp(5f)
                        - paint.ascent()), paint);
        // The progress track is 3 dp tall, 1 to 4 dp above the bottom. Its fill is the track width
        // times current.seconds, so 0.5 fills half.
        setPaint(-14208456, 255);
        rect.set(border, getHeight() - dp(4f), getWidth() - border,
                getHeight() - dp(1f));
        canvas.drawRoundRect(rect, dp(2f), dp(2f), paint);
        setPaint(current.device == Theme.GALAXY
                ? -3953665
                : boat ? -11019035 : -19638, 255);
        rect.right = border + (getWidth() - 2f * border) * (float) current.seconds;
        canvas.drawRoundRect(rect, dp(2f), dp(2f), paint);
    }

    /**
     * Requests 360 by 310 dp, which resolveSize lets the parent's measure specs override.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                View.resolveSize((int) dp(360f), widthMeasureSpec),
                View.resolveSize((int) dp(310f), heightMeasureSpec));
    }

    /**
     * A null or empty rect turns the viewport off, so drawArcade uses its default band and skips
     * the RPG layer.
     */
    public void setArcadeViewport(Rect viewport) {
        hasViewport = viewport != null && !viewport.isEmpty();
        if (hasViewport) {
            arcadeViewport.set(viewport);
        } else {
            arcadeViewport.setEmpty();
        }
        invalidate();
    }

    public void setBackdrop(boolean enabled) {
        backdropMode = enabled;
        setMinimumHeight(enabled ? 0 : (int) dp(280f));
        invalidate();
    }

    /**
     * Applies only while an example frame is set and no live state exists, so live updates take
     * precedence. The boat flag comes from the frame's stageIndex.
     */
    public void setExampleArcade(JSONObject payload) {
        if (frame == null || sceneState != null) {
            return;
        }
        ArcadeSnapshot snapshot = parseArcade(payload);
        boolean boat = frame.stageIndex == 2;
        arcade.apply(snapshot, boat, true);
        if (!arcade.isActive()) {
            rpg.resetTracking();
        }
        invalidate();
    }

    public void setExampleRivalry(JSONObject payload) {
        if (frame == null || sceneState != null) {
            return;
        }
        rivalry.updateFromJson(payload, true);
        invalidate();
    }

    /**
     * Rivalry, arcade and tracking are reset when leaving live data or clearing the frame;
     * swapping one example frame for another keeps them. sceneState and language are then cleared,
     * so onDraw draws from the new frame.
     */
    public void setFrame(ProgressFrame value) {
        if (sceneState != null || value == null) {
            RideProgressRenderer renderer = rivalry;
            ((Leaderboard) renderer.holder).reset();
            renderer.activity = null;
        }
        if (sceneState != null || value == null) {
            arcade.reset();
            rpg.reset();
        }
        frame = value;
        sceneState = null;
        language = null;
        invalidate();
    }

    /**
     * The flag always reaches the session, and every call with false clears shots and tracking
     * even if nothing changed. Only an actual change triggers a redraw.
     */
    public void setMotionActive(boolean active) {
        ArcadeSession machine = arcade;
        machine.motionActive = active;
        if (!active) {
            machine.clearShots();
        }
        if (!active) {
            rpg.resetTracking();
        }
        if (motionActive == active) {
            return;
        }
        motionActive = active;
        invalidate();
    }

    /**
     * A negative time clears the shots and leaves nowMs unchanged, and a time earlier than the
     * previous one clears the shots and moves the clock back. Otherwise, shots are updated only
     * while motion is active, the session is live and the state is "active", and cleared in every
     * other case.
     */
    public void setRenderTime(long renderTime) {
        ArcadeSession machine = arcade;
        if (renderTime < 0L) {
            machine.clearShots();
        } else {
            long previous = machine.nowMs;
            if (previous >= 0L && renderTime < previous) {
                machine.clearShots();
                machine.nowMs = renderTime;
            } else {
                machine.nowMs = renderTime;
                if (machine.motionActive && machine.live && "active".equals(machine.current.state)) {
                    // Drop shots whose flight is over.
                    ShotSpawn[] shots = machine.shots;
                    // Surviving shots are compacted to the front in order, and the vacated slots
                    // are nulled. The 600 ms life matches how long drawArcade draws a shot.
                    int kept = 0;
                    for (int index = 0; index < machine.shotCount; index++) {
                        ShotSpawn shot = shots[index];
                        if (renderTime - shot.firedMs < 600L) {
                            shots[kept] = shot;
                            kept++;
                        }
                    }
                    for (int index = kept; index < machine.shotCount; index++) {
                        shots[index] = null;
                    }
                    machine.shotCount = kept;
                    // Launch queued shots that are due, keeping at most 16 in flight.
                    long fireAt = renderTime;
                    // Queued shots not yet due stay queued in order. A due shot fires only if it
                    // has not expired and is at most 300 ms late; any other is dropped. Shots
                    // launched in one pass are spaced 1000 / rate ms apart, at least 40: rate 5
                    // gives 200 ms, and rate 50 gives 20, raised to 40.
                    QueuedShot[] queued = machine.queued;
                    int waiting = 0;
                    for (int index = 0; index < machine.queuedCount; index++) {
                        QueuedShot pending = queued[index];
                        long start = pending.startMs;
                        if (renderTime < start) {
                            queued[waiting] = pending;
                            waiting++;
                        } else if (renderTime <= pending.expiresMs && renderTime - start <= 300L) {
                            int count = machine.shotCount;
                            // At the limit of 16 shots, the oldest is shifted out before the new
                            // one is appended.
                            if (count == 16) {
                                count--;
                                machine.shotCount = count;
                                System.arraycopy(shots, 1, shots, 0, count);
                            }
                            shots[machine.shotCount++] = new ShotSpawn(pending.id, fireAt);
                            fireAt += Math.max(40L, Math.round(1000d / pending.rate));
                        }
                    }
                    for (int index = waiting; index < machine.queuedCount; index++) {
                        queued[index] = null;
                    }
                    machine.queuedCount = waiting;
                    // Events older than 900 ms, the length of drawArcade's event animation, go
                    // back to "none".
                    long eventMs = machine.eventMs;
                    if (eventMs < 0L || renderTime - eventMs > 900L) {
                        machine.lastEvent = "none";
                        machine.eventMs = -1L;
                    }
                } else {
                    machine.clearShots();
                }
            }
        }
        // Tracks the RPG target. Tracking runs only for a rower_rpg snapshot with an epoch and a
        // source of stroke_count, cadence_estimate or example, or unavailable while not active. In
        // all other cases, tracking is reset and only the render time is kept.
        ArcadeSnapshot snapshot = machine.current.copy();
        boolean active = machine.isActive();
        long renderMs = machine.nowMs;
        String event = machine.lastEvent;
        boolean recentEvent = machine.isRecent();
        SegmentState segment = rpg;
        boolean unavailable = "unavailable".equals(snapshot.source) && !"active".equals(snapshot.state);
        String epoch = snapshot.epoch;
        if (epoch != null && !epoch.isEmpty() && "rower_rpg".equals(snapshot.variant)) {
            String source = snapshot.source;
            if ("stroke_count".equals(source) || "cadence_estimate".equals(source) || "example".equals(source)
                    || unavailable) {
                if (renderMs < 0L) {
                    segment.resetTracking();
                    segment.renderMs = -1L;
                } else {
                    // A new epoch, or no current tracking, starts over from this snapshot, and
                    // aiming begins now if the session and the snapshot are active.
                    boolean replace = !(segment.tracking && segment.epoch.equals(snapshot.epoch));
                    long last = segment.renderMs;
                    boolean backwards = last >= 0L && renderMs < last;
                    segment.renderMs = renderMs;
                    if (replace) {
                        segment.reset();
                        segment.renderMs = renderMs;
                        segment.epoch = snapshot.epoch;
                        segment.tracking = true;
                        segment.updatePositions(snapshot);
                        segment.copyFrom(snapshot);
                        if (active && "active".equals(snapshot.state)) {
                            segment.aiming = true;
                            segment.aimStartMs = renderMs;
                        }
                    } else if (snapshot.shotSequence >= segment.shotSequence
                            && snapshot.eventSequence >= segment.eventSequence) {
                        // Reached when neither sequence went backwards; a backwards sequence
                        // resets tracking instead. Effects are checked only when time moved
                        // forward and both the session and the snapshot are active. Otherwise,
                        // tracking is reset and the snapshot is copied as a new baseline.
                        if (!backwards && active && "active".equals(snapshot.state)) {
                            if (segment.aiming && segment.source.equals(snapshot.source)) {
                                // The key joins wave and kills, such as "3:7", so it changes with
                                // every kill or new wave and restarts the aim timer.
                                String targetKey = snapshot.wave + ":" + snapshot.kills;
                                double oldTargetX = segment.targetX;
                                double oldTargetY = segment.targetY;
                                boolean sameTarget = segment.targetKey.equals(targetKey);
                                long shotSequence = snapshot.shotSequence;
                                boolean shotAdvanced = shotSequence > segment.shotSequence;
                                boolean eventAdvanced = snapshot.eventSequence > segment.eventSequence;
                                // A shot counts only if its time falls within the last 300 ms of
                                // render time and a sequence advanced, so an old snapshot adds no
                                // hit.
                                long shotAt = snapshot.atElapsedMs;
                                boolean shotFresh = shotAt >= 0L
                                        && renderMs >= shotAt
                                        && renderMs - shotAt <= 300L;
                                if (!sameTarget) {
                                    segment.aimStartMs = renderMs;
                                    segment.targetKey = targetKey;
                                }
                                if (shotFresh && (shotAdvanced || eventAdvanced)) {
                                    if (sameTarget && snapshot.targetHp < segment.targetHp) {
                                        segment.hitMs = shotAt;
                                        segment.effectSeed = shotSequence;
                                    }
                                    // A kill comes from a higher kill count or a recent
                                    // target_clear event. The burst uses the target position saved
                                    // before updatePositions moves it.
                                    if (snapshot.kills > segment.kills
                                            || eventAdvanced && recentEvent && "target_clear".equals(event)) {
                                        segment.killMs = snapshot.atElapsedMs;
                                        segment.burstX = oldTargetX;
                                        segment.burstY = oldTargetY;
                                        segment.effectSeed = snapshot.eventSequence;
                                    }
                                    if (eventAdvanced
                                            && recentEvent
                                            && ("level_up".equals(event) || "energy_burst".equals(event))) {
                                        segment.effectMs = snapshot.atElapsedMs;
                                        segment.effect = event;
                                        segment.effectSeed = snapshot.eventSequence;
                                    }
                                }
                                segment.updatePositions(snapshot);
                                segment.copyFrom(snapshot);
                            } else {
                                // Aiming had not started or the source changed, so tracking
                                // restarts on this snapshot with aiming from now.
                                segment.resetTracking();
                                segment.updatePositions(snapshot);
                                segment.copyFrom(snapshot);
                                segment.aiming = true;
                                segment.aimStartMs = renderMs;
                            }
                        } else {
                            segment.resetTracking();
                            segment.copyFrom(snapshot);
                        }
                    } else {
                        segment.resetTracking();
                    }
                }
            } else {
                segment.reset();
                segment.renderMs = renderMs;
            }
        } else {
            segment.reset();
            segment.renderMs = renderMs;
        }
        invalidate();
    }
}
