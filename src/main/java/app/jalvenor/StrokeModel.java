package app.jalvenor;

import java.util.ArrayList;
import java.util.List;

import app.recap.SegmentList;

/**
 * The strokes of a sketch note with their undo and redo history. Each history step is a
 * SegmentList: an open list (closed false) holds strokes that were added, a closed one holds the
 * strokes a "clear" removed. revision counts the changes, cursor the steps that can be undone.
 */
public final class StrokeModel {
    /** At most this many steps are kept for undo; older ones are dropped. */
    public static final int MAX_HISTORY = 100;

    public final ArrayList<List<DrawingPoint>> strokes = new ArrayList<>();
    public final ArrayList<SegmentList> undoStack = new ArrayList<>();
    public final ArrayList<SegmentList> redoStack = new ArrayList<>();
    public int pointCount;
    public long revision;
    public int cursor;

    /** Records a step that has just been applied to the strokes; it clears the redo history. */
    @SuppressWarnings("unchecked")
    public void pushHistory(SegmentList step) {
        undoStack.add(step);
        if (undoStack.size() > MAX_HISTORY) undoStack.remove(0);
        redoStack.clear();
        cursor = undoStack.size();
        revision++;
    }

    /** Undoes the newest step; false when there is nothing to undo. */
    @SuppressWarnings("unchecked")
    public boolean undo() {
        if (undoStack.isEmpty()) return false;
        SegmentList step = undoStack.remove(undoStack.size() - 1);
        if (step.closed) {
            // A clear is undone by putting its strokes back.
            for (Object stroke : step.segments) strokes.add((List<DrawingPoint>) stroke);
            pointCount += step.pointCount;
        } else {
            // Added strokes are the last ones of the list.
            for (int i = 0; i < step.segments.size() && !strokes.isEmpty(); i++) strokes.remove(strokes.size() - 1);
            pointCount = Math.max(0, pointCount - step.pointCount);
        }
        redoStack.add(step);
        cursor = undoStack.size();
        revision++;
        return true;
    }

    /** Applies the step undone last again; false when there is nothing to redo. */
    @SuppressWarnings("unchecked")
    public boolean redo() {
        if (redoStack.isEmpty()) return false;
        SegmentList step = redoStack.remove(redoStack.size() - 1);
        if (step.closed) {
            strokes.clear();
            pointCount = 0;
        } else {
            for (Object stroke : step.segments) strokes.add((List<DrawingPoint>) stroke);
            pointCount += step.pointCount;
        }
        undoStack.add(step);
        cursor = undoStack.size();
        revision++;
        return true;
    }

    /**
     * A copy with its own lists (the strokes themselves are unmodifiable and shared). With
     * withoutHistory the copy has no undo or redo steps.
     */
    public StrokeModel copy(boolean withoutHistory) {
        StrokeModel copy = new StrokeModel();
        copy.strokes.addAll(strokes);
        if (!withoutHistory) {
            copy.undoStack.addAll(undoStack);
            copy.redoStack.addAll(redoStack);
        }
        copy.pointCount = pointCount;
        copy.revision = revision;
        copy.cursor = withoutHistory ? 0 : cursor;
        return copy;
    }

    /** The snapshot a drawing state holds: a copy, with or without the history. */
    public StrokeModel resolve(boolean withoutHistory) {
        return copy(withoutHistory);
    }
}
