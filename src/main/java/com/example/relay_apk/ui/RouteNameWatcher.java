/*
 * Copies the route name field into the view model's RouteDraft on each text change. While
 * suppressTextWatch is set or canEdit() is false, nothing happens. Under the draft's lock, a name
 * over 120 characters throws IllegalArgumentException, and an actual change updates the name and
 * bumps revision. The status message is then set and the UI refreshed.
 */
package com.example.relay_apk.ui;

import android.text.Editable;
import android.text.TextWatcher;

import app.intercom.RouteDraft;

public final class RouteNameWatcher implements TextWatcher {
    public final RouteDrawActivity activity;

    public RouteNameWatcher(RouteDrawActivity activity) { this.activity = activity; }

    @Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (activity.suppressTextWatch || !activity.canEdit()) return;
        RouteDraft draft = activity.viewModel.route;
        String name = s.toString();
        synchronized (draft) {
            // The exception is thrown from inside the text callback, before the status message is
            // set or the UI refreshed.
            if (name == null || name.length() > 120) throw new IllegalArgumentException("路线名称最多 120 字符");
            // An unchanged name leaves revision as it is, but the status message and refresh below
            // still run.
            if (!((String) draft.name).equals(name)) { draft.name = name; draft.revision += 1L; }
        }
        activity.statusMessage = "名称已更改，保存后生效";
        activity.refreshUi();
    }
    @Override public final void afterTextChanged(Editable s) { }
}
