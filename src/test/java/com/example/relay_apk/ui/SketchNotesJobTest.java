package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.example.relay_apk.ui.widget.JalvenorCanvasView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

/** Job 22, sketch notes: a stroke drawn in a new note is saved and listed in the library; a picked photo can be turned. */
@RunWith(RobolectricTestRunner.class)
public class SketchNotesJobTest {

    /** From the app's start: Discovery → sketch notes, the library on screen. */
    private static JalvenorLibraryActivity openLibrary() throws Exception {
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(com.example.relay_apk.R.id.tabLayout2).performClick();
        JobSteps.click(shell, "Sketch notes");
        JalvenorLibraryActivity library = (JalvenorLibraryActivity) Launcher.follow();
        RoutesJobTest.waitFor(() -> !library.busy);
        return library;
    }

    /** A new note from the library, loaded in the editor. */
    private static JalvenorEditorActivity newNote(JalvenorLibraryActivity library) throws Exception {
        library.firstButton.performClick();
        Intent open = shadowOf(library).getNextStartedActivity();
        JalvenorEditorActivity editor = Robolectric.buildActivity(JalvenorEditorActivity.class, open).setup().get();
        RoutesJobTest.waitFor(() -> !editor.busy && editor.jalvenorData != null);
        return editor;
    }

    @Test
    public void aDrawnNoteIsSavedAndListed() throws Exception {
        Launcher.signIn(6201L, "sketch-token");
        JalvenorLibraryActivity library = openLibrary();
        JalvenorEditorActivity editor = newNote(library);

        View root = editor.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        JalvenorCanvasView canvas = editor.canvasView;
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - 100, cy, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, cx, cy + 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, cx + 100, cy, 0));
        assertEquals(1, editor.editorState.strokes.size());

        editor.getTitleInput().setText("湖边小路");
        editor.getSaveButton().performClick();
        RoutesJobTest.waitFor(() -> !editor.editorState.savePending && editor.editorState.revision > 0);

        library.reload();
        RoutesJobTest.waitFor(() -> RoutesJobTest.text(library.contentLayout).contains("湖边小路"));
    }

    @Test
    public void aPickedPhotoIsTurnedRight() throws Exception {
        Launcher.signIn(6202L, "sketch-token-2");
        JalvenorEditorActivity editor = newNote(openLibrary());
        // A landscape photo, 120 × 80, as the editor's decoder hands over a picked image (Robolectric's
        // ImageDecoder cannot read the file source the editor decodes from).
        editor.applyLoadResult(new PhotoThumbnail(editor.getGeneration(),
                android.graphics.Bitmap.createBitmap(120, 80, android.graphics.Bitmap.Config.ARGB_8888), 0, 1));
        assertEquals(120, editor.editorState.width);

        editor.getRotateButton().performClick();
        RoutesJobTest.waitFor(() -> editor.editorState.width == 80);
        assertEquals(120, editor.editorState.height);
    }
}
