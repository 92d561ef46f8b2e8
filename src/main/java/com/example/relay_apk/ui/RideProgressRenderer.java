/*
 * Serves two roles chosen by constructor: the no-argument form keeps a Leaderboard-backed virtual
 * ride state and reusable Paint, Path and RectF for drawing rider icons, while the five-argument
 * form stores an activity, dialog, panel, summary and payload and acts as a JSON request callback.
 * updateFromJson validates a progress payload strictly and resets the board on any bad field, so
 * drawing code can trust board.ready. The paint helpers mutate one shared Paint, so each draw call
 * sets every property it relies on before drawing.
 */
package com.example.relay_apk.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import progress.Leaderboard;
import app.session.JsonCallback2;
import app.task.BackgroundTask;

/**
 * Holds virtual ride progress state and draws rider icons; built with the five-argument
 * constructor it serves as a JSON request callback instead.
 */
public final class RideProgressRenderer implements JsonCallback2 {
    /**
     * Three ARGB colours with full alpha, one for each of the three rider lanes.
     */
    public static final int[] colors = {-13710, -7738418, -4150273};

    /**
     * Each slot holds a different type depending on the constructor: Leaderboard or dialog, Paint
     * or panel, Path or summary view, RectF or payload.
     */
    public final Object holder;
    public final Object paintOrPanel;
    public final Object pathOrSummary;
    public final Object boundsOrPayload;
    public Object activity;

    public RideProgressRenderer(AppCompatActivity owner, Object dialog, Object panel, Object summary, Object payload) {
        activity = owner;
        holder = dialog;
        paintOrPanel = panel;
        pathOrSummary = summary;
        boundsOrPayload = payload;
    }

    public RideProgressRenderer() {
        Leaderboard board = new Leaderboard();
        board.state = new TrainingSessionState();
        holder = board;
        paintOrPanel = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathOrSummary = new Path();
        boundsOrPayload = new RectF();
    }

    /** Returns the value as a whole, non-negative number no larger than 9e15, or -1. */
    public static long readCount(String name, JSONObject source) {
        // Only JSON numbers count; for example 12.0 gives 12, while 12.5, -3, NaN or the string
        // "12" give -1.
        Object value = source.opt(name);
        if (!(value instanceof Number)) return -1;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= 0 && number == Math.floor(number) && number <= 9_000_000_000_000_000.0
                ? (long) number : -1;
    }

    /**
     * Reads a progress payload into a new TrainingSessionState; a null or invalid payload resets
     * the board, and a same-session update whose counters went backwards is ignored.
     */
    public void updateFromJson(JSONObject payload, boolean offlineRide) {
        Leaderboard board = (Leaderboard) holder;
        if (payload == null) {
            board.reset();
            return;
        }
        // These defaults are all overwritten in the rider loop, which only completes when exactly
        // three riders are present.
        double[] gaps = {18.0, 34.0, 52.0};
        String runId = payload.optString("epoch", "");
        String cue = payload.optString("machine", "");
        String status = payload.optString("state", "waiting");
        String progressSource = payload.optString("source", "unavailable");
        String laneUnit = payload.optString("units", "");
        boolean virtual = java.lang.Boolean.TRUE.equals(payload.opt("virtualOnly"));
        boolean simulated = java.lang.Boolean.TRUE.equals(payload.opt("simulated"));
        long nativeProgress = readCount("activeMillis", payload);
        long localProgress = readCount("overtakeSequence", payload);
        long elapsed = readCount("feedbackRemainingMillis", payload);
        // A missing position gives -1 here; it is clamped to the range 1 to 4 when stored.
        int tab = (int) Math.min(4, readCount("virtualPosition", payload));
        String cueSession = payload.optString("eventKey", "none");
        payload.optString("overtakenId", "");
        JSONArray rawRiders = payload.optJSONArray("riders");
        // The payload must list exactly three riders, in lane order with ids easy, steady and
        // quick, each flagged simulated and with a lane number equal to its index.
        if (rawRiders == null || rawRiders.length() != 3) {
            board.reset();
            return;
        }
        String[] ridePartyIds = {"easy", "steady", "quick"};
        for (int lane = 0; lane < 3; lane++) {
            JSONObject rider = rawRiders.optJSONObject(lane);
            if (rider == null || !ridePartyIds[lane].equals(rider.optString("id")) || !java.lang.Boolean.TRUE.equals(rider.opt("simulated"))
                    || readCount("lane", rider) != lane) {
                board.reset();
                return;
            }
            // A missing or non-numeric gap becomes NaN, which the finiteness check below turns
            // into a reset.
            gaps[lane] = rider.opt("gap") instanceof Number ? ((Number) rider.opt("gap")).doubleValue() : Double.NaN;
        }
        // The metadata must name a non-empty epoch, be marked virtual-only and simulated, use
        // virtual_progress units, and be for cycling or rowing.
        boolean metadata = runId != null && !runId.isEmpty()
                && virtual && simulated
                && "virtual_progress".equals(laneUnit)
                && ("cycling".equals(cue) || "rowing".equals(cue));
        boolean sourceOk = "active".equals(status);
        // For an offline ride only the example source is accepted; otherwise power, cadence or
        // speed are, stroke_count only when rowing, and unavailable only when the state is not
        // active.
        boolean sourceMatch = offlineRide
                ? ("example".equals(progressSource))
                : ("power".equals(progressSource) || "cadence".equals(progressSource) || "speed".equals(progressSource)
                || ("rowing".equals(cue) && "stroke_count".equals(progressSource))
                || (!sourceOk && "unavailable".equals(progressSource)));
        if (!metadata || !sourceMatch || nativeProgress < 0 || localProgress < 0) {
            board.reset();
            return;
        }
        // Any gap that is not finite or whose magnitude exceeds 1e12 rejects the whole payload.
        for (double gap : gaps) {
            if (!Double.isFinite(gap) || Math.abs(gap) > 1E12) {
                board.reset();
                return;
            }
        }
        // Updates for the same session whose counters went backwards are ignored.
        boolean sameSession = board.ready && ((TrainingSessionState) board.state).sessionId.equals(runId)
                && ((TrainingSessionState) board.state).sport.equals(cue);
        if (sameSession
                && (nativeProgress < ((TrainingSessionState) board.state).runId
                || localProgress < ((TrainingSessionState) board.state).startedAt)) {
            return;
        }
        TrainingSessionState next = new TrainingSessionState();
        next.sessionId = runId;
        next.sport = cue;
        next.status = status;
        next.lastEvent = cueSession;
        next.runId = nativeProgress;
        next.startedAt = localProgress;
        next.elapsedMillis = elapsed;
        next.trainingTab = tab;
        System.arraycopy(gaps, 0, next.zoneBounds, 0, gaps.length);
        // The stored values are then clamped; for example a position of 7 becomes 4, and an
        // elapsed value of 2500 ms becomes 1600.
        board.state = next;
        ((TrainingSessionState) board.state).trainingTab = Math.max(1, Math.min(4, tab));
        ((TrainingSessionState) board.state).elapsedMillis = Math.max(0, Math.min(1_600, elapsed));
        // The feedback time is kept only while the ride is active and the last event is an
        // overtake; otherwise it is zeroed.
        if (!sourceOk || !"overtake".equals(((TrainingSessionState) board.state).lastEvent)) {
            ((TrainingSessionState) board.state).elapsedMillis = 0;
        }
        board.ready = true;
    }

    /**
     * Draws one rider icon centred at (cx, cy), scaled by size, so the icon geometry is given in
     * unit coordinates; the canvas state is restored at the end.
     */
    public void drawRider(Canvas canvas, float cx, float cy, float size, int color,
                          boolean runner, boolean face, long animationTime, boolean animationEnabled, boolean drawControls) {
        int restore = canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(size, size);
        RectF trainerRectF = (RectF) boundsOrPayload;
        Paint paint = (Paint) paintOrPanel;
        if (drawControls) {
            setStrokeStyle(3.0f, color, 130);
            // The optional frame is a rounded rectangle from (-78, -91) to (78, 41) in icon units,
            // stroked at alpha 130.
            trainerRectF.set(-78, -91, 78, 41);
            canvas.drawRoundRect(trainerRectF, 16, 16, paint);
        }
        float targetTurn = 0f;
        // Turn is the fraction of the current second; for example an animation time of 2350 ms
        // gives 350 / 1000 = 0.35, and it stays 0 when animation is off.
        if (animationEnabled) targetTurn = (animationTime % 1_000L) / 1_000f;
        Path path = (Path) pathOrSummary;
        if (runner) {
            // The runner is rotated through a third of a turn per second; the bike below uses a
            // seventh.
            RunShareHelper.drawRunnerIcon(canvas, paint, path, trainerRectF, 0, 0, 1, (float) (targetTurn * Math.PI * 2 / 3),
                    color, face ? -14341547 : -14267291, 255);
            if (face) {
                setStrokeStyle(5.0f, -8328193, 150);
                // The two face-mode leg lines grow by up to 17 units through each second of
                // animation.
                float stride = 17 * targetTurn;
                canvas.drawLine(-11, 43, -11, 55 + stride, paint);
                canvas.drawLine(11, 43, 11, 55 + stride, paint);
            }
        } else {
            RunShareHelper.drawBikeIcon(canvas, paint, path, trainerRectF, 0, 0, 1, (float) (targetTurn * Math.PI * 2 / 7),
                    color, 255);
        }
        canvas.restoreToCount(restore);
    }

    /**
     * Resets the shared paint to a solid fill in the given colour, with the alpha taken from the
     * colour's top byte; for example -13710 (0xFFFFCA72) gives alpha 255.
     */
    public void setPaintColor(int color) {
        Paint paint = (Paint) paintOrPanel;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(color >>> 24);
        paint.setFakeBoldText(false);
    }

    /**
     * True only when the board has state and its sport is rowing or cycling, matching the flag
     * passed in.
     */
    public boolean isSportMatch(boolean rowing) {
        Leaderboard board = (Leaderboard) holder;
        return board.hasState() && (rowing ? "rowing" : "cycling").equals(((TrainingSessionState) board.state).copy().sport);
    }

    /**
     * After the colour is applied, the stroke alpha overrides the one taken from the colour's top
     * byte.
     */
    public void setStrokeStyle(float width, int color, int alpha) {
        setPaintColor(color);
        Paint paint = (Paint) paintOrPanel;
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Bold is switched off after drawing, so the shared paint does not stay bold for later calls.
     */
    public void drawLabel(Canvas canvas, String text, float x, float y, float size, int color, boolean emphasized) {
        setPaintColor(color);
        Paint paint = (Paint) paintOrPanel;
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(emphasized);
        canvas.drawText(text, x, y, paint);
        paint.setFakeBoldText(false);
    }

    @Override
    public void onError(String message) {
        // In callback mode the slots hold the panel, summary view, request payload and pending
        // dialog; the error is handled on the activity's UI thread.
        LinearLayout panel = (LinearLayout) paintOrPanel;
        TextView summary = (TextView) pathOrSummary;
        JSONObject payload = (JSONObject) boundsOrPayload;
        AlertDialog pending = (AlertDialog) holder;
        ((BikesActivity) activity).runOnUiThread(new DeferredActionTask(
                this, pending, panel, summary, message, payload, 0));
    }

    @Override
    public void onSuccess(JSONObject response) {
        // A response without a positive id is treated as an error; optLong gives 0 when the id is
        // missing, so a missing id fails too.
        if (response.optLong("id") <= 0L) {
            onError("bad json");
            return;
        }
        ((BikesActivity) activity).runOnUiThread(new BackgroundTask(
                this, 25, (AlertDialog) holder));
    }
}
