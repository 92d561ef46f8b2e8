/*
 * Covers the sketch-notes screens. openLibrary reaches the library from the shell's Discovery tab,
 * and newNote starts the editor from the library's first button. The tests cover three paths:
 * drawing and saving a stroke that then shows in the reloaded library, turning a picked photo, and
 * using a camera photo as the background. Each wait polls a busy or state flag on the activity
 * through RoutesJobTest.waitFor.
 */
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
        // The library is only returned once it has finished loading.
        RoutesJobTest.waitFor(() -> !library.busy);
        return library;
    }

    /** A new note from the library, loaded in the editor. */
    private static JalvenorEditorActivity newNote(JalvenorLibraryActivity library) throws Exception {
        library.firstButton.performClick();
        // The started intent is only recorded, so the editor is built here from that same intent.
        Intent open = shadowOf(library).getNextStartedActivity();
        JalvenorEditorActivity editor = Robolectric.buildActivity(JalvenorEditorActivity.class, open).setup().get();
        // Both flags must hold: not busy alone could still leave jalvenorData unset.
        RoutesJobTest.waitFor(() -> !editor.busy && editor.jalvenorData != null);
        return editor;
    }

    @Test
    public void aDrawnNoteIsSavedAndListed() throws Exception {
        Launcher.signIn(6201L, "sketch-token");
        JalvenorLibraryActivity library = openLibrary();
        JalvenorEditorActivity editor = newNote(library);

        View root = editor.getWindow().getDecorView();
        // Without an exact 1080 × 1920 measure and layout the canvas keeps a 0 × 0 size, and every
        // touch would land at 0, 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        JalvenorCanvasView canvas = editor.canvasView;
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down, move and up share one down time, so they form a single gesture from 100 px left of
        // centre, through 60 px below centre, to 100 px right of it. That gesture is one stroke.
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - 100, cy, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, cx, cy + 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, cx + 100, cy, 0));
        assertEquals(1, editor.editorState.strokes.size());

        editor.getTitleInput().setText("湖边小路");
        editor.getSaveButton().performClick();
        // Saving is done once no save is pending and the revision has moved past 0.
        RoutesJobTest.waitFor(() -> !editor.editorState.savePending && editor.editorState.revision > 0);

        library.reload();
        // The library is reloaded first, so the title only shows if the save reached storage.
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
        // A quarter turn swaps the sides: 120 × 80 becomes 80 × 120.
        RoutesJobTest.waitFor(() -> editor.editorState.width == 80);
        assertEquals(120, editor.editorState.height);
    }

    /** A photo taken with the camera becomes the note's background, fitted into 1440 px. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aCameraPhotoBecomesTheNotesBackground() throws Exception {
        Launcher.signIn(6203L, "sketch-photo-token");
        JalvenorEditorActivity editor = newNote(openLibrary());

        // Camera permission is granted before the tap, so capture goes on to start the camera
        // intent.
        shadowOf(Launcher.app()).grantPermissions(android.Manifest.permission.CAMERA);
        editor.captureButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera app is handed the output uri with its read and write grant.
        assertEquals("route-photo-test", camera.intent.getClipData().getDescription().getLabel().toString());
        // The mask 3 takes the read-grant flag (1) and the write-grant flag (2). Both must be set.
        assertEquals(3, camera.intent.getFlags() & 3);
        // A 3000 × 2000 picture fitted into 1440 px scales by 0.48, to 1440 × 960.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(3000, 2000, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.rgb(40, 120, 200));
        try (java.io.OutputStream out = Launcher.app().getContentResolver().openOutputStream(
                (android.net.Uri) camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result data is null because the photo is read back from the EXTRA_OUTPUT Uri written
        // above.
        shadowOf(editor).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
        RoutesJobTest.waitFor(() -> editor.getPhotoBitmap() != null);
        assertEquals(1440, editor.getPhotoBitmap().getWidth());
        assertEquals(960, editor.getPhotoBitmap().getHeight());
    }
}
