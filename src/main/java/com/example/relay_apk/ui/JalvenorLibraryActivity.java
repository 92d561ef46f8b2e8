/*
 * Runs a screen that lists the signed-in user's sketch notes and opens an editor for one of them.
 * It records the user id and session token when created, and ensureActive compares them with the
 * current session before each resume, load or editor launch, closing the screen if they differ.
 * Loads run on a single background thread and are tagged with the generation counter. onDestroy
 * and a session change advance that counter. busy and setBusy keep a second load or an editor
 * launch from starting while one is running. An action left in pendingAction runs once on the next
 * resume.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ble.ViewUpdateTask;
import app.session.SessionManager;

import com.example.relay_apk.R;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class JalvenorLibraryActivity extends androidx.appcompat.app.l_2 {
    public static final int DEFAULT_STATE = 0;


    /**
     * A single thread, so background loads run one at a time in the order they were submitted.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Buttons created through addButton; setBusy enables and disables them together with the three
     * fixed buttons, and ensureActive empties the list.
     */
    public final ArrayList<View> dynamicButtons = new ArrayList<>();
    /** The sketch notes the list shows; emptied whenever the list is rebuilt or cleared. */
    public final ArrayList<app.jalvenor.JalvenorSummary> items = new ArrayList<>();
    public SessionManager session;
    public long userId;
    public String scopeToken;
    public TextView statusText;
    public TextView emptyText;
    public Button firstButton;
    public Button secondButton;
    public Button thirdButton;
    public LinearLayout contentLayout;
    public androidx.appcompat.app.i dialog;
    public boolean resumed;
    /**
     * Volatile so a write made on the UI thread is visible to any other thread that reads it.
     */
    public volatile boolean destroyed;
    public boolean busy;
    // Bumped whenever results of running background loads must be discarded.
    public long generation;
    /**
     * Runs once on the next successful onResume; it is dropped on destroy and on a session change.
     */
    public GuardedRunnable pendingAction;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        session = new SessionManager(this);
        // The user id and token are read once here; hasActiveSession later compares them with the
        // live session.
        userId = session.getUserId();
        scopeToken = session.getToken();
        setContentView(R.layout.activity_jalvenor_library);

        View root = findViewById(R.id.jalvenor_library_root);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, new app.coach.LockFactory(27));
        androidx.core.view.ViewCompat.requestApplyInsets(root);
        contentLayout = (LinearLayout) findViewById(R.id.jalvenor_library_content);
        statusText = (TextView) findViewById(R.id.jalvenor_library_status);
        emptyText = (TextView) findViewById(R.id.jalvenor_library_empty);
        firstButton = (Button) findViewById(R.id.jalvenor_library_btn_first);
        secondButton = (Button) findViewById(R.id.jalvenor_library_btn_second);
        thirdButton = (Button) findViewById(R.id.jalvenor_library_btn_third);
        ((TextView) findViewById(R.id.jalvenor_library_subtitle))
            .setText(userId > 0L ? R.string.jalvenor_library_subtitle_signed_in : R.string.jalvenor_library_subtitle_guest);
        // Polite live region, so screen readers announce changes to the status text.
        statusText.setAccessibilityLiveRegion(1);

        findViewById(R.id.jalvenor_library_btn_back).setOnClickListener(new JalvenorLibraryClickListener(this, 0));
        firstButton.setOnClickListener(new JalvenorLibraryClickListener(this, 1));
        secondButton.setOnClickListener(new JalvenorLibraryClickListener(this, 2));
        thirdButton.setOnClickListener(new JalvenorLibraryClickListener(this, 3));
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // ensureActive may already have called finish(), so nothing below should run in that case.
        if (!ensureActive()) return;
        GuardedRunnable action = pendingAction;
        if (action != null) {
            // The field is cleared before the action runs, so the action runs only once even if it
            // leads back into onResume.
            pendingAction = null;
            action.run();
        }
        if (!busy) reload();
    }

    @Override
    public final void onPause() {
        resumed = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        // Advancing the generation makes results from any load still running count as stale.
        generation += 1L;
        pendingAction = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // shutdown stops new tasks from being accepted but lets a task already queued finish.
        worker.shutdown();
        super.onDestroy();
    }

    public final void reload() {
        // Returning while busy keeps two loads from overlapping.
        if (!ensureActive() || busy) return;
        // Each load gets a fresh generation number, for example 4 becomes 5, and that number
        // travels with the task.
        long token = ++generation;
        setBusy(true);
        emptyText.setVisibility(View.GONE);
        statusText.setText(R.string.jalvenor_library_status_loading);
        ViewUpdateTask task = new ViewUpdateTask(this, token, 14);
        worker.execute(task);
    }

    public final MaterialButton addButton(LinearLayout layout, int resId) {
        MaterialButton button = new MaterialButton(this, null);
        button.setText(resId);
        button.setMinHeight(dp(48));
        button.setAllCaps(false);
        // The layout parameters give full width and content height; the 48dp minimum height keeps
        // the button a comfortable touch size.
        layout.addView(button, new LinearLayout.LayoutParams(-1, -2));
        dynamicButtons.add(button);
        return button;
    }

    public final void openEditor(String documentId) {
        if (!ensureActive() || busy || !resumed) return;
        Intent intent = new Intent(this, JalvenorEditorActivity.class);
        // A null id adds no extra, so the editor starts without a document id.
        if (documentId != null) intent.putExtra("jalvenor_document_id", documentId);
        startActivity(intent);
    }

    // Closes the screen when the signed-in session no longer matches the one it was opened for.
    public final boolean ensureActive() {
        // A screen that is already closing returns false with no side effects; only a live screen
        // with a changed session is torn down below.
        if (destroyed || isFinishing() || isDestroyed()) return false;
        if (hasActiveSession()) return true;
        generation += 1L;
        pendingAction = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (contentLayout != null) contentLayout.removeAllViews();
        dynamicButtons.clear();
        Toast.makeText(this, R.string.jalvenor_library_session_changed, Toast.LENGTH_LONG).show();
        finish();
        return false;
    }

    public final boolean hasActiveSession() {
        SessionManager current = session;
        // Objects.equals treats two null tokens as equal, so a guest session with no token still
        // matches.
        return current != null && userId == current.getUserId() && Objects.equals(scopeToken, session.getToken());
    }

    public final void setBusy(boolean nextBusy) {
        busy = nextBusy;
        boolean enabled = !nextBusy;
        firstButton.setEnabled(enabled);
        secondButton.setEnabled(enabled);
        thirdButton.setEnabled(enabled);
        for (View view : dynamicButtons) view.setEnabled(enabled);
    }

    public final int dp(int dp) {
        // Converts dp to pixels and rounds; for example, 48dp at density 2.75 gives 132px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

}
