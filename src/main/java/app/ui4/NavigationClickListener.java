/*
 * Routes a tap in ProfileFragment to a destination chosen by mode. Some modes call openSubScreen
 * with a key, and others start an activity through S with an Intent built on the context from O();
 * two modes open fixed web pages through view intents. A few modes check state first: the journey
 * screen needs a current user key, the profile entry picks an edit or login screen depending on
 * whether an account exists, one mode shows a choice dialog, and the plan entry switches tabs when
 * hosted in MainShellActivity. Any mode outside 0 to 19 opens the devices sub-screen.
 */
package app.ui4;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.achievements.AppSupport;
import app.intercom.IntercomDialogClickListener;
import app.session.Account;
import app.session.SessionManager;
import app.ui.dialog.DialogBuilder;
import com.example.relay_apk.journey.JourneyActivity;
import com.example.relay_apk.ui.BikesActivity;
import com.example.relay_apk.ui.EditProfileActivity;
import com.example.relay_apk.ui.GrowthActivity;
import com.example.relay_apk.ui.InviteActivity;
import com.example.relay_apk.ui.LoginActivity;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.JalvenorLibraryActivity;
import com.example.relay_apk.ui.RunGroupActivity;
import com.example.relay_apk.ui.SettingsActivity;

public final class NavigationClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; it alone picks the destination each time onClick runs.
     */
    public final int mode;
    public final ProfileFragment fragment;

    public NavigationClickListener(ProfileFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.fragment.openSubScreen("notifs");
                return;
            case 1:
                this.fragment.openSubScreen("tickets");
                return;
            case 2: {
                ProfileFragment profileFragment = this.fragment;
                profileFragment.S(new Intent(profileFragment.O(), (Class<?>) SettingsActivity.class));
                return;
            }
            case 3: {
                ProfileFragment profileFragment = this.fragment;
                // Both legal pages are opened with ACTION_VIEW, which leaves the choice of handler
                // to the system.
                profileFragment.S(new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/legal/privacy")));
                return;
            }
            case 4: {
                ProfileFragment profileFragment = this.fragment;
                profileFragment.S(new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/legal/terms")));
                return;
            }
            case 5: {
                ProfileFragment profileFragment = this.fragment;
                // With no current user key in the session, a short toast is shown and nothing
                // starts; otherwise the key is passed to JourneyActivity as the owner_namespace
                // extra.
                String ns = AppSupport.currentUserKey(new SessionManager(profileFragment.O()));
                if (ns == null) {
                    Toast.makeText(profileFragment.O(), profileFragment.q(2131821148), 0).show();
                    return;
                } else {
                    profileFragment.S(new Intent(profileFragment.O(), (Class<?>) JourneyActivity.class).putExtra("owner_namespace", ns));
                    return;
                }
            }
            case 6: {
                ProfileFragment profileFragment = this.fragment;
                profileFragment.S(new Intent(profileFragment.O(), (Class<?>) JalvenorLibraryActivity.class));
                return;
            }
            case 7: {
                ProfileFragment profileFragment = this.fragment;
                profileFragment.S(new Intent(profileFragment.O(), (Class<?>) RunGroupActivity.class));
                return;
            }
            case 8: {
                ProfileFragment profileFragment = this.fragment;
                // A found account selects EditProfileActivity and none selects LoginActivity; both
                // branches then start the intent the same way.
                boolean isLoggedIn = Account.findAccount(new SessionManager(profileFragment.O())) != null;
                Intent intent = new Intent(profileFragment.O(), isLoggedIn ? EditProfileActivity.class : LoginActivity.class);
                if (isLoggedIn) {
                    profileFragment.S(intent);
                    return;
                } else {
                    profileFragment.S(intent);
                    return;
                }
            }
            case 9:
                this.fragment.openSubScreen("leaderboard");
                return;
            case 10: {
                ProfileFragment profileFragment = this.fragment;
                DialogBuilder builder = new DialogBuilder(profileFragment.O());
                String title = profileFragment.q(2131821149);
                ((androidx.appcompat.app.e_2) builder.target).d = title;
                builder.setItems(new String[]{profileFragment.q(2131821150), profileFragment.q(2131821151)}, new IntercomDialogClickListener(1, profileFragment));
                builder.show();
                return;
            }
            case 11: {
                ProfileFragment profileFragment = this.fragment;
                profileFragment.S(new Intent(profileFragment.O(), (Class<?>) InviteActivity.class));
                return;
            }
            case 12:
                this.fragment.openSubScreen("shoes");
                return;
            case 13: {
                ProfileFragment profileFragment = this.fragment;
                profileFragment.S(new Intent(profileFragment.O(), (Class<?>) BikesActivity.class));
                return;
            }
            case 14:
                this.fragment.openSubScreen("achievements");
                return;
            case 15: {
                ProfileFragment profileFragment = this.fragment;
                profileFragment.S(new Intent(profileFragment.O(), (Class<?>) GrowthActivity.class));
                return;
            }
            case 16: {
                ProfileFragment profileFragment = this.fragment;
                // Inside MainShellActivity the tab at index 3 is selected with false; in any other
                // host the plan sub-screen opens instead.
                if (profileFragment.k() instanceof MainShellActivity) {
                    ((MainShellActivity) profileFragment.k()).selectTab(3, false);
                    return;
                } else {
                    profileFragment.openSubScreen("plan");
                    return;
                }
            }
            case 17:
                this.fragment.openSubScreen("workouts");
                return;
            case 18:
                this.fragment.openSubScreen("activities");
                return;
            case 19:
                this.fragment.openSubScreen("calendar");
                return;
            // Catches every unmatched mode, including negative ones.
            default:
                this.fragment.openSubScreen("devices");
                return;
        }
    }
}
