/*
 * Holds a publication state built from optional growth and invite data, plus a static parser that
 * validates a publication token taken from JSON.
 */
package com.example.relay_apk.ui;

import org.json.JSONObject;

public final class PublicationState {
    public final String token;
    public final boolean active;
    public final boolean locked;
    public final boolean hidden;
    public final String levelLabel;
    public final String levelTitle;
    public final String ownerName;
    public final boolean incomplete;

    public PublicationState(final GrowthState growth, final InviteSummary invite, final boolean incomplete,
                     final String s, final boolean b, final boolean b2, final boolean b3) {
        this.token = s;
        this.active = b;
        this.locked = b2;
        this.hidden = b3;
        String label;
        if (growth == null) {
            label = null;
        } else {
            // For example, level 3 gives "Lv.3". Missing growth leaves both the label and the
            // title null.
            label = "Lv." + growth.level;
        }
        this.levelLabel = label;
        String title;
        if (growth == null) {
            title = null;
        } else {
            title = growth.title;
        }
        this.levelTitle = title;
        String code;
        if (invite != null) {
            code = invite.code;
        } else {
            code = null;
        }
        // Filled from the invite's code, not from any name field.
        this.ownerName = code;
        // Set only when the incoming flag is true and growth or invite is missing. When both are
        // present it is always false.
        this.incomplete = (incomplete && (growth == null || invite == null));
    }

    public static String parseToken(final JSONObject jsonObject) {
        // A null object or a missing key throws. An explicit JSON null is accepted and means there
        // is no token.
        if (jsonObject == null || !jsonObject.has("token")) {
            throw new IllegalArgumentException("missing publication state");
        }
        final Object opt = jsonObject.opt("token");
        if (opt == JSONObject.NULL) {
            return null;
        }
        if (opt instanceof String) {
            final String s = (String)opt;
            // Must be 16 to 128 letters, digits, underscores or hyphens. A 15-character string, or
            // a value that is not a string, falls through to the throw.
            if (s.matches("[A-Za-z0-9_-]{16,128}")) {
                return s;
            }
        }
        throw new IllegalArgumentException("invalid publication token");
    }
}
