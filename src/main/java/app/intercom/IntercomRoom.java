package app.intercom;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads an intercom room snapshot; the room is kept as a RouteDraft (id, code, members, floor holder, lease). */
public final class IntercomRoom {
    private IntercomRoom() {
    }

    public static RouteDraft parse(long ownerId, JSONObject json) throws JSONException {
        return RouteDraft.parseRoom(ownerId, json);
    }
}
