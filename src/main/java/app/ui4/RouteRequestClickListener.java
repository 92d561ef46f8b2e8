/*
 * Click handler that turns the route dialog's inputs into a JSON body and posts it to
 * "/library/routes/recommendations", passing the captured account, time range, city and sport on
 * to a RecordDraft callback.
 */
package app.ui4;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.session.CoachApiClient;
import app.workout.RecordDraft;

import org.json.JSONObject;

public final class RouteRequestClickListener implements View.OnClickListener {
    public final DiscoveryFragment owner; public final Account session; public final long startTime; public final long endTime; public final String city; public final String sportType; public final EditText distanceInput; public final CheckBox ascentCheckBox;
    public RouteRequestClickListener(DiscoveryFragment f, Account a, long b, long s, String c, String d, EditText e, CheckBox g) { owner = f; session = a; startTime = b; endTime = s; city = c; sportType = d; distanceInput = e; ascentCheckBox = g; }
    @Override public final void onClick(View v) {
        DiscoveryFragment o = owner;
        Account a = session;
        long start = startTime;
        long end = endTime;
        String c = city;
        String d = sportType;
        EditText e = distanceInput;
        CheckBox g = ascentCheckBox;
        // If the fragment no longer shows this account, time range, city and sport, only the
        // loading dialog is dismissed.
        if (!o.isCityResultCurrent(a, start, end, c, d)) { o.dismissRouteLoading(); return; }
        JSONObject b = new JSONObject();
        try {
            b.put("city", c).put("sport_type", d);
            String h = e.getText().toString().trim();
            if (!h.isEmpty()) {
                double km = Double.parseDouble(h);
                // Examples: "12.5" is sent as 12.5, "0.05" gets the range error, "NaN" parses but
                // fails isFinite, and "abc" throws and gets the other error message.
                if (!Double.isFinite(km) || km < 0.1 || km > 500.0) { e.setError("请输入0.1–500公里"); return; }
                b.put("target_distance_km", km);
            }
            if (g.isChecked()) b.put("max_ascent_m", 50);
        } catch (Exception ex) { e.setError("请输入有效公里数"); return; }
        // The dialog is dismissed only after input passed, so an input error leaves it open for
        // correction.
        o.routeLoadingDialog.dismiss();
        o.routeLoadingDialog = null;
        o.statusText.setText(LanguageStrings.localize(LanguageText.app, "正在按本次目标匹配路线…"));
        CoachApiClient.getInstance(o.session).postToSession("/library/routes/recommendations", b, a.userId, a.token, new RecordDraft(o, a, start, end, c, d));
    }
}
