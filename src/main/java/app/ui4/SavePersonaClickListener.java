/*
 * Saves the chosen coach persona with a PUT to "/me" that carries the array's first element as
 * "coach_persona". It does so only while the fragment's current session is still the one this
 * listener was made with. The reply goes to CoachErrorHandler variant 29 with the same array.
 */
package app.ui4;

import android.view.View;

import org.json.JSONObject;

import app.coach.CoachErrorHandler;
import app.session.Account;
import app.session.CoachApiClient;

public final class SavePersonaClickListener implements View.OnClickListener {
    public final PageFragment fragment;
    public final Account session;
    public final String[] persona;
    public final CoachApiClient api;

    public SavePersonaClickListener(PageFragment fragment, Account session, String[] persona, CoachApiClient api) {
        this.fragment = fragment;
        this.session = session;
        this.persona = persona;
        this.api = api;
    }

    @Override
    public final void onClick(View view) {
        // The array is held by reference, so element 0 is whatever it holds at click time, not at
        // construction.
        String[] selectedPersona = persona;
        if (fragment.isCurrentSession(session)) {
            JSONObject body = new JSONObject();
            try {
                body.put("coach_persona", selectedPersona[0]);
            } catch (Exception ignored) {
            }
            api.putToSession("/me", body, session.ownerId, session.token, new CoachErrorHandler(29, fragment, session, selectedPersona, false));
        }
    }
}
