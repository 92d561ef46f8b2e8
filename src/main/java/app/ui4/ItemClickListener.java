/*
 * One click handler shared by several screens, where mode decides how owner and item are cast and
 * what runs. Mode 0 shows a leaderboard run report, 1 loads the profile summary, and 2 toggles the
 * route tools panel. Mode 3 routes the sport home start button, 4 sets the active shoe, 5 adds a
 * preset workout, and any other value starts a run for a saved workout. Passing an owner or item
 * of the wrong type for its mode makes the cast throw ClassCastException.
 */
package app.ui4;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.relay_apk.App;
import com.example.relay_apk.shoes.ShoeStore$Shoe;
import com.example.relay_apk.ui.LoginActivity;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.RunActivity;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.SportPreflightActivity;
import com.example.relay_apk.ui.WorkoutPickerActivity;
import com.example.relay_apk.workouts.WorkoutStore;

import app.achievements.AppSupport;
import app.actions.FragmentAction;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.upload.RunUploads;

import java.util.ArrayList;
import java.util.List;

/**
 * Click listener shared by several screens; mode picks the response.
 */
public final class ItemClickListener implements View.OnClickListener {
        /**
         * Fixed at construction; every branch relies on it to know the real types behind owner and
         * item.
         */
        public final int mode;
        public final Object owner;
        public final Object item;

        public ItemClickListener(Object owner, int mode, Object item) {
            this.mode = mode;
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onClick(View v) {
            switch (mode) {
                // Covers every mode outside 0 to 5 and starts RunActivity with the workout's id as
                // workout_id.
                default: {
                    WorkoutListFragment fragment = (WorkoutListFragment) owner;
                    WorkoutStore.Workout workout = (WorkoutStore.Workout) item;
                    Context owner = fragment.O();
                    Intent intent = new Intent(owner, RunActivity.class);
                    intent.putExtra("workout_id", workout.id);
                    fragment.S(intent);
                    break;
                }
                case 5: {
                    WorkoutListFragment fragment = (WorkoutListFragment) owner;
                    WorkoutStore.Preset preset = (WorkoutStore.Preset) item;
                    // The stationary preset opens a picker and saves nothing. Every other preset
                    // is copied into a new saved workout.
                    if ("stationary".equals(preset.key)) {
                        RunShareHelper.showStationaryPicker(fragment.O(), null, new FragmentAction(24, fragment));
                    } else {
                        Context context = fragment.O();
                        WorkoutStore.Workout workout = new WorkoutStore.Workout();
                        workout.name = preset.name;
                        List segments = preset.segments;
                        // Copying the segments into a new list keeps the saved workout from
                        // sharing the preset's list object.
                        workout.segments = new ArrayList<>(segments);
                        RunUploads.saveWorkout(context, workout);
                        // A duration of 0 is Toast.LENGTH_SHORT. The list is refreshed afterwards
                        // so the new workout appears.
                        Toast.makeText(fragment.O(), LanguageStrings.localize(LanguageText.app, "已添加到我的训练"), 0).show();
                        fragment.refresh();
                    }
                    break;
                }
                case 4: {
                    ShoeListFragment fragment2 = (ShoeListFragment) owner;
                    ShoeStore$Shoe shoe = (ShoeStore$Shoe) item;
                    AppSupport.saveActiveShoeId(fragment2.O(), shoe.id);
                    Toast.makeText(fragment2.O(), LanguageStrings.localize(LanguageText.app, "已设为常用"), 0).show();
                    fragment2.renderShoes();
                    break;
                }
                case 3: {
                    SportHomeFragment fragment3 = (SportHomeFragment) owner;
                    if (fragment3.isActive()) {
                        // The checks run in order. Rowing opens preflight, and any other
                        // non-running sport switches to tab 3. For running, a logged-out user gets
                        // a toast and the login screen, a user with a current plan switches to tab
                        // 3, and otherwise the workout picker opens.
                        if ("rowing".equals(fragment3.sportType)) {
                            Context O = fragment3.O();
                            fragment3.S(new Intent(O, SportPreflightActivity.class));
                        } else if (!"running".equals(fragment3.sportType)) {
                            if (fragment3.k() instanceof MainShellActivity) {
                                ((MainShellActivity) fragment3.k()).selectTab(3, false);
                            }
                        } else if (!((SessionManager) item).isLoggedIn()) {
                            Toast.makeText(fragment3.O(), fragment3.q(2131821073), 0).show();
                            Context O2 = fragment3.O();
                            fragment3.S(new Intent(O2, LoginActivity.class));
                        } else if (fragment3.currentPlan != null && (fragment3.k() instanceof MainShellActivity)) {
                            ((MainShellActivity) fragment3.k()).selectTab(3, false);
                        } else {
                            Context O3 = fragment3.O();
                            fragment3.S(new Intent(O3, WorkoutPickerActivity.class));
                        }
                    }
                    break;
                }
                case 2: {
                    DiscoveryFragment fragment4 = (DiscoveryFragment) owner;
                    TextView textView = (TextView) item;
                    // Any value other than 0 (View.VISIBLE) counts as hidden, so both INVISIBLE
                    // and GONE lead to showing the panel with 0, while hiding uses 8 (View.GONE).
                    int visibility = fragment4.detailContainer.getVisibility();
                    // Toggle: a hidden panel is shown, a visible one is hidden.
                    boolean expand = visibility != 0;
                    fragment4.detailContainer.setVisibility(expand ? 0 : 8);
                    App profile;
                    String input;
                    if (expand) {
                        profile = LanguageText.app;
                        input = "更多路线工具 ▴";
                    } else {
                        profile = LanguageText.app;
                        input = "更多路线工具 ▾";
                    }
                    // The arrow label and the accessibility description both follow the new state,
                    // so they always match the panel.
                    textView.setText(LanguageStrings.localize(profile, input));
                    App profile2;
                    String str;
                    if (expand) {
                        profile2 = LanguageText.app;
                        str = "收起更多路线工具";
                    } else {
                        profile2 = LanguageText.app;
                        str = "展开更多路线工具";
                    }
                    textView.setContentDescription(LanguageStrings.localize(profile2, str));
                    break;
                }
                case 1: {
                    ProfileFragment profileFragment = (ProfileFragment) owner;
                    View view2 = (View) item;
                    // Both the client and the store get their own SessionManager built from the
                    // clicked view's context.
                    CoachApiClient instance = CoachApiClient.getInstance(new SessionManager(view2.getContext()));
                    SessionManager keyValueStore = new SessionManager(view2.getContext());
                    profileFragment.loadSummary(view2, instance, keyValueStore);
                    break;
                }
                case 0: {
                    // Here owner is the JudgeResultCallback whose host fragment shows the report.
                    // item is the parsed BindingResult, and the fragment's current sport goes with
                    // it.
                    LeaderboardFragment leaderboard = ((JudgeResultCallback) owner).host;
                    String sport = leaderboard.sport;
                    leaderboard.showRunReportDialog((BindingResult) item, sport);
                    break;
                }
            }
        }
    }
