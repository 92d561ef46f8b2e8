/*
 * Draws a race scene for a training session: a perspective track with lane dashes, three rivals
 * and the player, a header, three distance panels, an optional overtake banner and a footer. Each
 * frame reads the session from the renderer's leaderboard holder. The public isRunning and
 * isHighlighted flags choose between moving and still dashes and pick the colour set. The
 * renderer's shared Path, Paint and RectF are reused for every shape, so each step resets colour,
 * stroke or geometry before drawing.
 */
package com.example.relay_apk.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import app.i18n.LanguageText;
import progress.Leaderboard;

public final class ArcadeRaceArenaView extends View {
    public boolean isRunning;
    public boolean isHighlighted;
    public final RideProgressRenderer painter = new RideProgressRenderer();

    public ArcadeRaceArenaView(AppCompatActivity context) {
        super(context);
        // Keeps the view away from accessibility services, so the names and distances drawn on the
        // canvas are not exposed as text.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setTag("arcade_race_arena");
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        String language = LanguageText.resolveLanguage(getContext());
        if (canvas == null || bounds.isEmpty()) return;
        Leaderboard holder = (Leaderboard) painter.holder;
        // Nothing is drawn until the leaderboard reports a state.
        if (!holder.hasState()) return;
        TrainingSessionState snapshot = ((TrainingSessionState) holder.state).copy();
        boolean rowing = "rowing".equals(snapshot.sport);
        // Dashes move only while the view is running and the session status is "active".
        boolean animate = isRunning && "active".equals(snapshot.status);
        // The saved count lets restoreToCount at the end undo the clip, translate and scale in one
        // call.
        int save = canvas.save();
        canvas.clipRect(bounds);
        canvas.translate(bounds.left, bounds.top);
        // Coordinate logiche 1000x620 scalate sulla vista
        canvas.scale(bounds.width() / 1000.0F, bounds.height() / 620.0F);
        // The run id is the time input for the dash offset and is also passed to every drawRider
        // call.
        long elapsed = snapshot.runId;
        painter.setPaintColor(isHighlighted ? -1609098948 : rowing ? -1341431436 : -1338557905);
        Path path = (Path) painter.pathOrSummary;
        // The trapezoid runs from a 280-wide top edge at y 140 (x 360 to 640) to a 940-wide bottom
        // edge at y 620 (x 30 to 970).
        path.rewind();
        path.moveTo(360.0F, 140.0F);
        path.lineTo(640.0F, 140.0F);
        path.lineTo(970.0F, 620.0F);
        path.lineTo(30.0F, 620.0F);
        path.close();
        Paint paint = (Paint) painter.paintOrPanel;
        canvas.drawPath(path, paint);
        int laneColor = isHighlighted ? -5400584 : rowing ? -9118487 : -1911903;
        painter.setStrokeStyle(5.0F, laneColor, 180);
        canvas.drawLine(360.0F, 140.0F, 30.0F, 620.0F, paint);
        canvas.drawLine(640.0F, 140.0F, 970.0F, 620.0F, paint);
        // Tratteggi delle corsie in prospettiva, animati durante la corsa
        float offset = animate ? elapsed % 1600L / 1600.0F * 100.0F : 0.0F;
        // The offset cycles from 0 up to 100 every 1600 units of run id; 800 gives 50. Lanes 1 to
        // 3 give side -0.25, 0 and 0.25, the quarter lines of the track.
        for (int lane = 1; lane < 4; lane++) {
            for (int dash = -1; dash < 5; dash++) {
                float top = dash * 100 + 150 + offset;
                // With offset 0, slot -1 (top 50) is skipped and slots 0 to 4 (tops 150 to 550)
                // are kept; tops outside 145 to 598 are never drawn.
                if (!(top < 145.0F) && !(top > 598.0F)) {
                    // Depth goes from 0 at y 140 to 1 at y 620, so dashes grow from 20 to 42 units
                    // long and from 2 to 4 wide, capped at y 615.
                    float depth = (top - 140.0F) / 480.0F;
                    float side = lane / 4.0F - 0.5F;
                    float bottom = Math.min(615.0F, 22.0F * depth + (top + 20.0F));
                    painter.setStrokeStyle(depth * 2.0F + 2.0F, laneColor, 70);
                    // The x value is the track width at that depth (280 at depth 0, 940 at depth
                    // 1) times side, around centre 500, so the dashes follow the trapezoid.
                    canvas.drawLine((depth * 660.0F + 280.0F) * side + 500.0F, top,
                            side * ((bottom - 140.0F) / 480.0F * 660.0F + 280.0F) + 500.0F, bottom, paint);
                }
            }
        }
        // Ordina i rivali per distanza decrescente
        int[] order = {0, 1, 2};
        double[] distances = snapshot.zoneBounds;
        // Pairwise swaps reorder the rival indices; distances {120, 300, 50} give {1, 0, 2}.
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 3; j++) {
                int first = order[i];
                int second = order[j];
                if (distances[first] < distances[second]) {
                    order[i] = second;
                    order[j] = first;
                }
            }
        }
        int[] colors = RideProgressRenderer.colors;
        // Each later rival in this order is painted over the ones before it, and only placements
        // marked visible are drawn.
        for (int k = 0; k < 3; k++) {
            int rival = order[k];
            RacerPoint placement = Leaderboard.rivalPoint(rival, distances[rival]);
            if (placement.visible) {
                float scale = placement.scale;
                // The rider scale has a floor of 0.75 and the label font a floor of 18; the name
                // sits 76 scaled units above the placement's heartRate, which is used as the y
                // coordinate.
                painter.drawRider(canvas, placement.x, placement.heartRate, Math.max(0.75F, scale), colors[rival], rowing,
                        isHighlighted, snapshot.runId, animate, placement.highlighted);
                painter.drawLabel(canvas, LanguageText.rivalName(language, rival, false), placement.x,
                        placement.heartRate - 76.0F * scale, Math.max(18.0F, 24.0F * scale), colors[rival], true);
            }
        }
        // The player is drawn after every rival, at a fixed spot and scale 1, so it lies on top.
        painter.drawRider(canvas, 602.0F, 510.0F, 1.0F, -525569, rowing, isHighlighted, snapshot.runId, animate, false);
        painter.drawLabel(canvas, LanguageText.text(language, "player"), 602.0F, 420.0F, 23.0F, -525569, true);
        painter.drawLabel(canvas, LanguageText.formatText(language, rowing ? "rowers_position" : "riders_position", snapshot.trainingTab),
                500.0F, 29.0F, 25.0F, -723205, true);
        RectF rect = (RectF) painter.boundsOrPayload;
        // Panels follow rival index order, not the sorted order; centres 174, 500 and 826 with
        // half-width 147 spread three 294-wide boxes across the scene.
        for (int k = 0; k < 3; k++) {
            float centerX = k * 326 + 174;
            painter.setPaintColor(-803856341);
            rect.set(centerX - 147.0F, 43.0F, 147.0F + centerX, 108.0F);
            canvas.drawRoundRect(rect, 11.0F, 11.0F, paint);
            painter.drawLabel(canvas, LanguageText.rivalName(language, k, true), centerX, 68.0F, 20.0F, colors[k], true);
            painter.drawLabel(canvas, LanguageText.formatDistance(distances[k], false, language), centerX, 94.0F, 20.0F,
                    -2629140, false);
        }
        // The banner needs a moving frame, positive elapsed time and "overtake" as the last event.
        if (animate && snapshot.elapsedMillis > 0L && "overtake".equals(snapshot.lastEvent)) {
            painter.setPaintColor(-802795707);
            rect.set(220.0F, 122.0F, 780.0F, 167.0F);
            canvas.drawRoundRect(rect, 12.0F, 12.0F, paint);
            painter.drawLabel(canvas, LanguageText.text(language, "overtake"), 500.0F, 152.0F, 25.0F, -5570592, true);
        }
        painter.drawLabel(canvas, LanguageText.text(language, "rival_footer"), 500.0F, 611.0F, 19.0F, -3221018, false);
        canvas.restoreToCount(save);
    }
}
