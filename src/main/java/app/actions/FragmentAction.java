package app.actions;

import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ui4.WorkoutListFragment;
import app.upload.RunUploads;

import com.example.relay_apk.ui.SelectionListener;

/**
 * A duration picked on a screen of the app. Kind 24: the workouts list's stationary template, which
 * saves a stationary workout of the picked minutes among the user's workouts.
 */
public final class FragmentAction implements SelectionListener {
    public final int kind;
    public final androidx.fragment.app.u_2 fragment;

    public FragmentAction(int kind, androidx.fragment.app.u_2 fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onSelected(int minutes) {
        WorkoutListFragment list = (WorkoutListFragment) fragment;
        if (!list.s()) return;
        RunUploads.createStationaryWorkout(list.O(), minutes);
        Toast.makeText(list.O(), LanguageStrings.localize(LanguageText.app, "已添加到我的训练"), Toast.LENGTH_SHORT).show();
        list.refresh();
    }
}
