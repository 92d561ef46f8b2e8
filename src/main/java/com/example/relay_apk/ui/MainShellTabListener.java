/*
 * Handles clicks on the main shell's tabs. Actions 0 to 3 select tabs 1 to 4, each with false. Any
 * other action starts the run flow: the login screen when signed out, the RunActivity already in
 * progress when a run is active, and otherwise SportPreflightActivity.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.session.SessionManager;
import app.workout.CoachHelpers;

public final class MainShellTabListener implements View.OnClickListener {
    public final int action;
    public final MainShellActivity activity;

    public MainShellTabListener(int action, MainShellActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Each action n maps to tab n + 1.
                activity.selectTab(1, false);
                return;
            case 1:
                activity.selectTab(2, false);
                return;
            case 2:
                activity.selectTab(3, false);
                return;
            case 3:
                activity.selectTab(4, false);
                return;
            default: {
                Context context = activity;
                // A new SessionManager is created on each click, so login state is read at the
                // moment of the click.
                if (!new SessionManager(context).isLoggedIn()) {
                    // After the toast only the login screen opens; this click does not continue to
                    // the run flow afterwards.
                    Toast.makeText(context, context.getString(2131824468), Toast.LENGTH_SHORT).show();
                    context.startActivity(new Intent(context, LoginActivity.class));
                } else {
                    if (CoachHelpers.isRunActive()) {
                        // Single-top + reorder-to-front: bring the running screen back instead of a new one
                        context.startActivity(new Intent(context, RunActivity.class).addFlags(537001984));
                    } else {
                        context.startActivity(new Intent(context, SportPreflightActivity.class));
                    }
                }
                return;
            }
        }
    }
}
