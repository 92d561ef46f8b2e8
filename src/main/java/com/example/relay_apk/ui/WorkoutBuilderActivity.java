/*
 * Lets the user build a structured workout from a name field and a scrolling list of segment rows.
 * The segments live in the workout field. rebuildSegmentRows() redraws every row from that list,
 * with one row per segment. Listeners for the add, save, back, type and remove controls receive
 * this activity, and some also receive a segment or its row index. The code constant tells them
 * apart.
 */
package com.example.relay_apk.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.relay_apk.workouts.WorkoutStore;

import java.util.Locale;

/**
 * Builds a structured workout: a name and a list of segments, each with a type, a time or
 * distance target, a pace and a heart rate zone. Saved workouts are offered in the workout list.
 */
public class WorkoutBuilderActivity extends androidx.appcompat.app.l_2 {

    /**
     * Parallel to SEGMENT_TYPE_LABELS: the key at index i is shown as the label at the same index.
     */
    public static final String[] SEGMENT_TYPE_KEYS = {
            "warmup", "easy", "tempo", "interval", "recovery", "cooldown", "long", "progression", "stationary"};
    public static final String[] SEGMENT_TYPE_LABELS = {
            "Warm-up", "Easy", "Tempo", "Interval", "Recovery", "Cool-down", "Long", "Progression", "Stationary"};
    /**
     * The same array object, not a copy, so changes through either name show in both.
     */
    public static final String[] segmentTypeKeys = SEGMENT_TYPE_KEYS;

    public EditText nameInput;
    /**
     * Starts empty, so the first rebuild shows no rows until segments are added.
     */
    public WorkoutStore.Workout workout = new WorkoutStore.Workout();
    public LinearLayout segmentRows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels. At density 2.0 that is 32 px.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        nameInput = new EditText(this);
        nameInput.setHint(getString(com.example.relay_apk.R.string.builder_name_hint));
        root.addView(nameInput);
        segmentRows = new LinearLayout(this);
        segmentRows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(segmentRows);
        // Height 0 with weight 1 makes the scroll area take all space left after the name field
        // and the button bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        // All three buttons share one listener class and are told apart by the int code passed
        // with this activity.
        buttons.addView(button(getString(com.example.relay_apk.R.string.builder_add_interval), new WorkoutBuilderClickListener(this, 2)));
        buttons.addView(button(getString(com.example.relay_apk.R.string.builder_save), new WorkoutBuilderClickListener(this, 1)));
        buttons.addView(button(getString(com.example.relay_apk.R.string.builder_back), new WorkoutBuilderClickListener(this, 0)));
        root.addView(buttons);
        setContentView(root);
        // Draws rows for whatever segments the workout already holds, which is none for a fresh
        // one.
        rebuildSegmentRows();
    }

    private Button button(String label, android.view.View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(listener);
        return b;
    }

    public static String labelOf(String type) {
        // Any unknown or null type falls back to the first label. "tempo" gives "Tempo", while
        // "sprint" gives "Warm-up".
        for (int i = 0; i < SEGMENT_TYPE_KEYS.length; i++) if (SEGMENT_TYPE_KEYS[i].equals(type)) return SEGMENT_TYPE_LABELS[i];
        return SEGMENT_TYPE_LABELS[0];
    }

    /** One row a segment: its type (tap to change it), its target, and a remove button. */
    public void rebuildSegmentRows() {
        // Rows are thrown away and rebuilt from the list each time, so the views never drift from
        // the segments.
        segmentRows.removeAllViews();
        for (int i = 0; i < workout.segments.size(); i++) {
            WorkoutStore.Segment s = workout.segments.get(i);
            LinearLayout row = new LinearLayout(this);
            TextView type = new TextView(this);
            type.setTextColor(Color.WHITE);
            type.setText(labelOf(s.type));
            type.setOnClickListener(new ActivityClickHandler(this, s, type, 6));
            row.addView(type, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView target = new TextView(this);
            target.setTextColor(Color.LTGRAY);
            // The "%.0f" branch means targetValue is a floating value. Time targets are in
            // seconds, and 90 becomes Math.round(1.5), shown as "2 min". Any other kind is shown
            // as metres, so 400.0 becomes "400 m".
            target.setText("time".equals(s.targetKind)
                    ? String.format(Locale.US, "%d min", Math.round(s.targetValue / 60))
                    : String.format(Locale.US, "%.0f m", s.targetValue));
            row.addView(target, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            // The row index i is captured here. It matches the segment's place in the list only as
            // long as the rows are rebuilt after every change to the list.
            row.addView(button("×", new MultiActionClickListener(this, i, 1)));
            segmentRows.addView(row);
        }
    }
}
