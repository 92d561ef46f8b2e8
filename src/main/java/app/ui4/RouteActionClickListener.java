package app.ui4;

import android.view.View;

import app.ui.dialog.DialogBuilder;

public final class RouteActionClickListener implements View.OnClickListener {
    public final int mode;
    public final ProfileFragment owner;
    public final String sportType;
    public final long routeId;
    public RouteActionClickListener(ProfileFragment f, String a, long b, int c) {
        this.mode = c;
        owner = f;
        sportType = a;
        routeId = b;
    }
    @Override public final void onClick(View v) {
        // Mode 0 (a guest connecting an account) signs out directly. Any other mode asks for
        // confirmation first, and does nothing while a run is being recorded.
        if (mode == 0) {
            owner.signOut(routeId, sportType);
            return;
        }
        ProfileFragment o = owner;
        if (!o.blockIfRecording()) {
            DialogBuilder builder = new DialogBuilder(o.O());
            String title = o.getString(2131821153);
            androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
            params.d = title;
            params.f = o.getString(2131821154);
            builder.setNegativeButton(o.getString(2131821155), null);
            // The confirm action receives the same token and account id as this listener.
            builder.setPositiveButton(o.getString(2131821156), new DialogClickListener(o, sportType, routeId));
            builder.show();
        }
    }
}
