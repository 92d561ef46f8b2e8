/*
 * Lets the user draw freehand strokes with one finger over a photo, or over a grid when no photo
 * is set, and keeps them in a StrokeModel with undo and redo history. Touch positions are turned
 * into coordinates normalized to 0..1 against the current Viewport, so stored strokes stay valid
 * when the view or photo size changes and are mapped back to pixels on every draw. onTouchEvent
 * builds the in-progress stroke through addPoint, commitStroke adds it to the model on lift, and
 * resetGesture discards that gesture whenever the drawing, photo, size or editability changes. The
 * onDrawingChanged callback runs after undo, redo, clear and each committed stroke.
 */
package com.example.relay_apk.ui.widget;

import compat.ColorResolver;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.example.relay_apk.R;

import app.map.RecordSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.jalvenor.DrawingPoint;
import app.jalvenor.Viewport;

import app.jalvenor.StrokeModel;

import app.recap.SegmentList;
import app.recap.ValueHolder;

public final class JalvenorCanvasView extends View {
    /**
     * Used as a budget on the total points across all committed strokes plus the in-progress one,
     * not as a per-stroke cap: new touches are refused once drawingModel.pointCount reaches it.
     */
    private static final int MAX_POINTS_PER_STROKE = 10000;
    private static final int MAX_STROKES = 128;
    private static final int GRID_DIVISIONS = 12;

    public final StrokeModel drawingModel = new StrokeModel();
    public final Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokeOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path pathBuffer = new Path();
    public final RectF bounds = new RectF();
    public final int strokeColor;
    public final int endpointColor;

    public Bitmap photo;
    /**
     * Starts from the default 1200x900 canvas size with a zero-sized target area;
     * updateLayoutBounds replaces it once the view has a size.
     */
    public Viewport transform = Viewport.fitViewport(1200, 900, 0f, 0f, 0f, 0f);
    public int canvasWidth = 1200;
    public int canvasHeight = 900;
    public boolean editingEnabled = true;
    public Runnable onDrawingChanged;
    /**
     * Pointer id of the finger that started the stroke; later events look up its index by this id,
     * and a missing id cancels the stroke.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Gesture flags, all cleared by resetGesture: tracking means a DOWN was accepted, cancelled
     * means the stroke was dropped but events are still consumed until lift, movedBeyondSlop rules
     * out a click, and limitReached keeps the budget message to one announcement per gesture.
     */
    public boolean tracking;
    public boolean cancelled;
    public boolean movedBeyondSlop;
    public boolean limitReached;
    public float touchDownX;
    public float touchDownY;
    /**
     * Points of the stroke being drawn, as normalized DrawingPoint values; null when no stroke is
     * in progress or it was cancelled.
     */
    public ArrayList currentStroke;

    public JalvenorCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        strokeColor = ColorResolver.getColor(context, R.color.relay_primary);
        endpointColor = ColorResolver.getColor(context, R.color.relay_warning);
        setBackgroundColor(ColorResolver.getColor(context, R.color.relay_background));
        backgroundPaint.setColor(0xff191919);
        gridPaint.setColor(0x18ffffff);
        gridPaint.setStrokeWidth(toPixels(1f));
        // The white outline is twice the width of the coloured stroke drawn over it, leaving a
        // 1.75dp white rim on each side.
        float outlineWidth = toPixels(7f);
        strokeOutlinePaint.setColor(Color.WHITE);
        strokeOutlinePaint.setStyle(Paint.Style.STROKE);
        strokeOutlinePaint.setStrokeWidth(outlineWidth);
        strokeOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
        strokeOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
        float strokeWidth = toPixels(3.5f);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setColor(0x50ffffff);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(toPixels(1f));
        setFocusable(true);
        setClickable(true);
        // Framework state saving is turned off for this view, so nothing is restored
        // automatically; getDrawingState and restoreState are the way to carry the drawing across.
        setSaveEnabled(false);
        // Only sets the localized description when the layout did not supply one.
        if (getContentDescription() == null) {
            setContentDescription(LanguageStrings.localize(LanguageText.app, "\u672c\u5730\u8def\u4e66\u753b\u5e03\u3002\u7528\u5355\u6307\u5728\u7167\u7247\u6216\u753b\u5e03\u5185\u7ed8\u5236\u8def\u7ebf\uff1b\u591a\u6307\u548c\u79fb\u51fa\u753b\u5e03\u4f1a\u53d6\u6d88\u5f53\u524d\u4e00\u7b14\u3002"));
        }
    }

    public void setPhoto(Bitmap photo) {
        // The photo's size decides the viewport, so any stroke in progress is dropped before the
        // mapping changes.
        resetGesture();
        this.photo = photo;
        updateLayoutBounds();
        invalidate();
    }

    /**
     * Replaces the drawing wholesale with strokes for a width x height canvas; the undo and redo
     * history and the revision are reset, and the listener is not notified. Both dimensions must
     * be positive, else IllegalArgumentException.
     */
    public void setStrokes(int width, int height, List strokes) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid_canvas_dimensions");
        }
        List validated = RecordSupport.freezeStrokes(strokes);
        // The model's existing list is refilled in place rather than replaced.
        ArrayList modelStrokes = (ArrayList) drawingModel.strokes;
        modelStrokes.clear();
        modelStrokes.addAll(validated);
        // pointCount is recomputed as the sum of stroke sizes, e.g. strokes of 3 and 5 points give
        // 8, so the touch budget reflects the loaded drawing.
        int total = 0;
        for (Object stroke : validated) {
            total += ((List) stroke).size();
        }
        drawingModel.pointCount = total;
        ((ArrayList) drawingModel.undoStack).clear();
        ((ArrayList) drawingModel.redoStack).clear();
        drawingModel.revision = 0;
        resetGesture();
        canvasWidth = width;
        canvasHeight = height;
        updateLayoutBounds();
        invalidate();
    }

    /**
     * Returns the committed strokes only, passed through RecordSupport.freezeStrokes over a
     * read-only view of the model list; the in-progress stroke is not included.
     */
    public List<List<DrawingPoint>> getStrokes() {
        return RecordSupport.freezeStrokes(Collections.unmodifiableList((ArrayList) drawingModel.strokes));
    }

    public ValueHolder getDrawingState() {
        return new ValueHolder(drawingModel, false);
    }

    /**
     * Restores strokes, both history stacks, pointCount and revision from a copy of the state's
     * model, filling this model's existing lists in place. Both dimensions must be positive and
     * state non-null, else IllegalArgumentException; the listener is not notified.
     */
    public void restoreState(int width, int height, ValueHolder state) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid_canvas_dimensions");
        }
        if (state == null) {
            throw new IllegalArgumentException("missing_drawing_state");
        }
        StrokeModel restored = state.value.copy(false);
        ArrayList strokes = (ArrayList) drawingModel.strokes;
        strokes.clear();
        strokes.addAll((ArrayList) restored.strokes);
        ArrayList undoStack = (ArrayList) drawingModel.undoStack;
        undoStack.clear();
        undoStack.addAll((ArrayList) restored.undoStack);
        ArrayList redoStack = (ArrayList) drawingModel.redoStack;
        redoStack.clear();
        redoStack.addAll((ArrayList) restored.redoStack);
        drawingModel.pointCount = restored.pointCount;
        drawingModel.revision = restored.revision;
        resetGesture();
        canvasWidth = width;
        canvasHeight = height;
        updateLayoutBounds();
        invalidate();
    }

    /** Undoes the newest drawing step; true when something changed. */
    public boolean undo() {
        // Any in-progress stroke is dropped first; with tracking cleared, the rest of that gesture
        // is ignored and cannot be committed over the undone state.
        resetGesture();
        if (!drawingModel.undo()) return false;
        invalidate();
        if (onDrawingChanged != null) onDrawingChanged.run();
        return true;
    }

    /** Applies the step undone last again; true when something changed. */
    public boolean redo() {
        resetGesture();
        if (!drawingModel.redo()) return false;
        invalidate();
        if (onDrawingChanged != null) onDrawingChanged.run();
        return true;
    }

    /** Removes every stroke as one step that undo can bring back. */
    public void clearDrawing() {
        resetGesture();
        // An empty drawing adds no history step and fires no callback.
        if (drawingModel.strokes.isEmpty()) return;
        // The strokes are copied before the list is cleared so the history entry keeps them for
        // undo.
        SegmentList removed = new SegmentList(new ArrayList<>(drawingModel.strokes), true);
        drawingModel.strokes.clear();
        drawingModel.pointCount = 0;
        drawingModel.pushHistory(removed);
        invalidate();
        if (onDrawingChanged != null) onDrawingChanged.run();
    }

    public void setOnDrawingChangedListener(Runnable listener) {
        onDrawingChanged = listener;
    }

    public void setEditingEnabled(boolean enabled) {
        // Repeated calls with the same value leave a running gesture alone; a real change always
        // aborts it.
        if (editingEnabled == enabled) {
            return;
        }
        editingEnabled = enabled;
        resetGesture();
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The stroke in progress mixes normalized points with pixel touch-down coordinates, so it
        // is dropped before the viewport is recomputed for the new size.
        resetGesture();
        updateLayoutBounds();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while the viewport has no area, e.g. before the first layout.
        if (transform.width <= 0f || transform.height <= 0f) {
            return;
        }
        int saved = canvas.save();
        // Everything, including round stroke caps near the edge, is clipped to the viewport
        // rectangle.
        canvas.clipRect(bounds);
        canvas.drawRect(bounds, backgroundPaint);
        if (photo != null && !photo.isRecycled()) {
            canvas.drawBitmap(photo, null, bounds, photoPaint);
        } else {
            // Without a usable photo, 11 evenly spaced lines each way split the area into 12x12
            // cells; for width 1200 at left 0 the vertical lines fall at x = 100, 200, ... 1100.
            for (int index = 1; index < GRID_DIVISIONS; index++) {
                float x = transform.left + transform.width * index / GRID_DIVISIONS;
                float y = transform.top + transform.height * index / GRID_DIVISIONS;
                canvas.drawLine(x, transform.top,
                        x, transform.top + transform.height, gridPaint);
                canvas.drawLine(transform.left, y,
                        transform.left + transform.width, y, gridPaint);
            }
        }
        for (Object stroke : (ArrayList) drawingModel.strokes) {
            drawStroke(canvas, (List) stroke);
        }
        // The in-progress stroke is drawn on top of the committed strokes.
        if (currentStroke != null && !currentStroke.isEmpty()) {
            drawStroke(canvas, currentStroke);
        }
        canvas.drawRect(bounds, borderPaint);
        canvas.restoreToCount(saved);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled or not editable, any gesture is dropped and touches are not consumed.
        if (!isEnabled() || !editingEnabled) {
            resetGesture();
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            resetGesture();
            // A stroke only starts with a single finger landing inside the viewport; otherwise the
            // event is not consumed.
            if (event.getPointerCount() != 1 || !transform.contains(event.getX(), event.getY())) {
                return false;
            }
            // Refused when the stroke count or the total point budget is already used up; an
            // accessibility message is announced and nothing is consumed.
            if (((ArrayList) drawingModel.strokes).size() >= MAX_STROKES
                    || drawingModel.pointCount >= MAX_POINTS_PER_STROKE) {
                announceForAccessibility("\u7ed8\u5236\u5df2\u8fbe\u4e0a\u9650\uff0c\u8bf7\u64a4\u9500\u6216\u6e05\u9664\u90e8\u5206\u7b14\u8ff9\u540e\u7ee7\u7eed\u3002");
                return false;
            }
            tracking = true;
            activePointerId = event.getPointerId(0);
            touchDownX = event.getX();
            touchDownY = event.getY();
            currentStroke = new ArrayList();
            addPoint(touchDownX, touchDownY, true);
            ViewParent parent = getParent();
            if (parent != null) {
                // Keeps scrolling parents from taking over the gesture while drawing; resetGesture
                // releases this.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            invalidate();
            return true;
        }
        // Events of a gesture whose DOWN was refused or reset are not consumed.
        if (!tracking) {
            return false;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            resetGesture();
            return true;
        }
        // A second finger cancels the stroke; tracking stays on so the rest of the gesture is
        // swallowed until the last finger lifts.
        if (action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() > 1) {
            cancelled = true;
            currentStroke = null;
            invalidate();
            return true;
        }
        if (cancelled) {
            // A cancelled gesture keeps consuming events until the pointer lifts.
            if (action == MotionEvent.ACTION_UP) {
                resetGesture();
            }
            return true;
        }
        // If the original pointer is no longer in the event, the stroke is cancelled the same way.
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex < 0) {
            cancelled = true;
            currentStroke = null;
            invalidate();
            if (action == MotionEvent.ACTION_UP) {
                resetGesture();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // Historical samples batched into this event are added first, in order, so fast moves
            // keep their intermediate points; the loop stops as soon as a point leaves the
            // viewport and cancels the stroke.
            for (int history = 0; history < event.getHistorySize() && !cancelled; history++) {
                addPoint(event.getHistoricalX(pointerIndex, history),
                        event.getHistoricalY(pointerIndex, history), false);
            }
            if (!cancelled) {
                // On ACTION_UP the final point is forced, so it is kept even when closer than the
                // minimum step to the previous point.
                addPoint(event.getX(pointerIndex), event.getY(pointerIndex), action == MotionEvent.ACTION_UP);
            }
            invalidate();
        }
        if (action == MotionEvent.ACTION_UP) {
            // A lift within 3dp of the touch-down with no cancellation counts as a click, and its
            // stroke is still committed; both values are read before resetGesture clears the
            // flags.
            boolean treatAsClick = !cancelled && !movedBeyondSlop;
            // commitStroke may still refuse the stroke against the limits, and then no callback
            // runs.
            boolean changed = !cancelled && commitStroke();
            resetGesture();
            if (changed) {
                invalidate();
                if (onDrawingChanged != null) onDrawingChanged.run();
            }
            if (treatAsClick) {
                super.performClick();
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Appends a touch point to the in-progress stroke after converting it to normalized
     * coordinates. A point outside the viewport cancels the whole stroke. A point is skipped when
     * it normalizes to the same value as the last one or, unless force is set, lies within 1.5dp
     * of it; e.g. at density 2 a 2px step is dropped during a move because the minimum is 3px.
     */
    public final void addPoint(float x, float y, boolean force) {
        if (currentStroke == null) {
            return;
        }
        if (!transform.contains(x, y)) {
            cancelled = true;
            currentStroke = null;
            invalidate();
            return;
        }
        float dx = x - touchDownX;
        float dy = y - touchDownY;
        // The 3dp slop is measured from the touch-down position, not the previous point, and
        // decides whether the gesture still counts as a click.
        float slop = toPixels(3f);
        if (dx * dx + dy * dy > slop * slop) {
            movedBeyondSlop = true;
        }
        if (!transform.contains(x, y)) {
            throw new IllegalArgumentException("point_outside_jalvenor");
        }
        // With left 100 and width 800, x = 500 gives (500 - 100) / 800 = 0.5; results are clamped
        // to 0..1.
        float[] normalized = {
                Math.max(0f, Math.min(1f, (x - transform.left) / transform.width)),
                Math.max(0f, Math.min(1f, (y - transform.top) / transform.height))};
        if (!currentStroke.isEmpty()) {
            DrawingPoint last = (DrawingPoint) currentStroke.get(currentStroke.size() - 1);
            if (!Float.isFinite(last.x) || last.x < 0f || last.x > 1f) {
                throw new IllegalArgumentException("invalid_normalized_coordinate");
            }
            // The previous point is mapped back to pixels so the minimum step is measured in
            // screen distance, not normalized units.
            float lastX = transform.left + last.x * transform.width;
            if (!Float.isFinite(last.y) || last.y < 0f || last.y > 1f) {
                throw new IllegalArgumentException("invalid_normalized_coordinate");
            }
            float lastY = transform.top + last.y * transform.height;
            float deltaX = x - lastX;
            float deltaY = y - lastY;
            if ((normalized[0] == last.x && normalized[1] == last.y)
                    || (!force && deltaX * deltaX + deltaY * deltaY < toPixels(1.5f) * toPixels(1.5f))) {
                return;
            }
        }
        // E.g. pointCount 9990 with 10 points in the current stroke reaches 10000, so further
        // points are ignored while the stroke stays active.
        if (drawingModel.pointCount + currentStroke.size() >= MAX_POINTS_PER_STROKE) {
            // Stop adding points once the total point budget is used up; announce this only once.
            if (!limitReached) {
                announceForAccessibility("\u7b14\u8ff9\u70b9\u6570\u5df2\u8fbe\u4e0a\u9650\uff0c\u8bf7\u7ed3\u675f\u5f53\u524d\u7ed8\u5236\u3002");
            }
            limitReached = true;
            return;
        }
        currentStroke.add(new DrawingPoint(normalized[0], normalized[1]));
    }

    /**
     * Moves the finished stroke into the model and records it as one undo step; returns false for
     * a missing or empty stroke, when MAX_STROKES strokes already exist, or when the stroke would
     * push the total past MAX_POINTS_PER_STROKE. With pointCount 9000 a 1000-point stroke fits
     * exactly and a 1001-point one is refused.
     */
    private boolean commitStroke() {
        if (currentStroke == null || currentStroke.isEmpty()
                || ((ArrayList) drawingModel.strokes).size() >= MAX_STROKES
                || currentStroke.size() > MAX_POINTS_PER_STROKE - drawingModel.pointCount) {
            return false;
        }
        // The model keeps the result of RecordSupport.freezeStrokes, not the live list, and
        // pointCount grows by its size.
        List validated = RecordSupport.freezeStrokes((List) Collections.singletonList(currentStroke));
        ((ArrayList) drawingModel.strokes).add((List) validated.get(0));
        drawingModel.pointCount += ((List) validated.get(0)).size();
        drawingModel.pushHistory(new SegmentList(validated, false));
        return true;
    }

    /**
     * Maps a normalized stroke to pixels and draws it; every coordinate must be finite and within
     * 0..1, else IllegalArgumentException. The white outline goes down first and the coloured
     * stroke over it, and a lone point gets only its start dot.
     */
    public final void drawStroke(Canvas canvas, List stroke) {
        if (stroke.isEmpty()) {
            return;
        }
        DrawingPoint first = (DrawingPoint) stroke.get(0);
        // The shared path is rewound, not reallocated, on every call.
        pathBuffer.rewind();
        if (!Float.isFinite(first.x) || first.x < 0f || first.x > 1f) {
            throw new IllegalArgumentException("invalid_normalized_coordinate");
        }
        float firstX = transform.left + first.x * transform.width;
        if (!Float.isFinite(first.y) || first.y < 0f || first.y > 1f) {
            throw new IllegalArgumentException("invalid_normalized_coordinate");
        }
        pathBuffer.moveTo(firstX, transform.top + first.y * transform.height);
        for (int index = 1; index < stroke.size(); index++) {
            DrawingPoint point = (DrawingPoint) stroke.get(index);
            if (!Float.isFinite(point.x) || point.x < 0f || point.x > 1f) {
                throw new IllegalArgumentException("invalid_normalized_coordinate");
            }
            float pointX = transform.left + point.x * transform.width;
            if (!Float.isFinite(point.y) || point.y < 0f || point.y > 1f) {
                throw new IllegalArgumentException("invalid_normalized_coordinate");
            }
            pathBuffer.lineTo(pointX, transform.top + point.y * transform.height);
        }
        if (stroke.size() > 1) {
            canvas.drawPath(pathBuffer, strokeOutlinePaint);
            canvas.drawPath(pathBuffer, strokePaint);
        }
        // Start dot in the endpoint colour at 5dp, end dot in the stroke colour at 4.5dp, drawn
        // after the line so they sit on top.
        drawDot(canvas, first, endpointColor, toPixels(5f));
        if (stroke.size() > 1) {
            drawDot(canvas, (DrawingPoint) stroke.get(stroke.size() - 1), strokeColor, toPixels(4.5f));
        }
    }

    /**
     * Draws a white disc 1.5dp wider than radius, then the coloured disc over it, giving a white
     * ring; dotPaint's colour is rewritten on each call.
     */
    public final void drawDot(Canvas canvas, DrawingPoint point, int color, float radius) {
        if (!Float.isFinite(point.x) || point.x < 0f || point.x > 1f) {
            throw new IllegalArgumentException("invalid_normalized_coordinate");
        }
        float x = transform.left + point.x * transform.width;
        if (!Float.isFinite(point.y) || point.y < 0f || point.y > 1f) {
            throw new IllegalArgumentException("invalid_normalized_coordinate");
        }
        float y = transform.top + point.y * transform.height;
        dotPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, radius + toPixels(1.5f), dotPaint);
        dotPaint.setColor(color);
        canvas.drawCircle(x, y, radius, dotPaint);
    }

    /**
     * Uses the photo's pixel size when a usable photo is set, else the canvas size, and rebuilds
     * the viewport from it within the padded content area; bounds mirrors the viewport so drawing
     * and clipping use the same rectangle. Must run whenever the photo, canvas size or view size
     * changes, since stored points are mapped through transform.
     */
    public final void updateLayoutBounds() {
        boolean photoAvailable = photo != null && !photo.isRecycled();
        int sourceWidth = photoAvailable ? photo.getWidth() : canvasWidth;
        int sourceHeight = photoAvailable ? photo.getHeight() : canvasHeight;
        // Clamped at 0 so padding larger than the view cannot give a negative area.
        int availableWidth = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        int availableHeight = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        transform = Viewport.fitViewport(sourceWidth, sourceHeight,
                getPaddingLeft(), getPaddingTop(), availableWidth, availableHeight);
        bounds.set(transform.left, transform.top,
                transform.left + transform.width, transform.top + transform.height);
    }

    /**
     * Drops the in-progress stroke, clears all gesture flags, lets the parent intercept touches
     * again and redraws.
     */
    public final void resetGesture() {
        currentStroke = null;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        tracking = false;
        cancelled = false;
        movedBeyondSlop = false;
        limitReached = false;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
    }

    /**
     * At density 3, 3.5dp becomes 10.5px; the density is read on each call, including once or more
     * per touch point.
     */
    public final float toPixels(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops any gesture and releases the parent's intercept lock before detaching.
        resetGesture();
        super.onDetachedFromWindow();
    }
}
