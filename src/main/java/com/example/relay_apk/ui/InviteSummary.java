/*
 * Parses an invite JSON response into an immutable summary of the invite code, the invitee count
 * and the reward count. fromJson throws IllegalArgumentException on the first missing or malformed
 * field. The two constructors differ only in argument order.
 */
package com.example.relay_apk.ui;

import org.json.JSONObject;

public final class InviteSummary {

    public final String code;
    public final int inviteesCount;
    public final int rewardsGranted;

    public InviteSummary(String code, int inviteesCount, int rewardsGranted) {
        this.code = code;
        this.inviteesCount = inviteesCount;
        this.rewardsGranted = rewardsGranted;
    }

    public InviteSummary(int inviteesCount, int rewardsGranted, String code) {
        this.inviteesCount = inviteesCount;
        this.rewardsGranted = rewardsGranted;
        this.code = code;
    }

    // Accepts only finite, non-negative whole numbers that fit in an int.
    public static int requireCount(Object value, String field) {
        // A missing key gives null from opt, which fails this check, as does a numeric string.
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException(field + " missing");
        }
        double numeric = ((Number) value).doubleValue();
        // For example, 3.0 becomes 3, while 3.5, -1, NaN and values above Integer.MAX_VALUE are
        // rejected.
        if (!Double.isFinite(numeric) || numeric < 0 || numeric > Integer.MAX_VALUE || numeric != Math.rint(numeric)) {
            throw new IllegalArgumentException(field + " invalid");
        }
        return (int) numeric;
    }

    public static InviteSummary fromJson(JSONObject response) {
        if (response == null) {
            throw new IllegalArgumentException("invite response missing");
        }
        Object codeValue = response.opt("code");
        if (!(codeValue instanceof String)) {
            throw new IllegalArgumentException("invite code must be text");
        }
        // The code is trimmed before matching, so " AB12 " passes. Lowercase letters, separators,
        // and lengths outside 4 to 16 fail.
        String code = ((String) codeValue).trim();
        if (!code.matches("[A-Z0-9]{4,16}")) {
            throw new IllegalArgumentException("invite code missing or invalid");
        }
        int invitees = requireCount(response.opt("invitees_count"), "invitees_count");
        int rewards = requireCount(response.opt("rewards_granted"), "rewards_granted");
        // Rewards can never exceed invitees; 2 rewards for 3 invitees is valid, 4 for 3 is not.
        if (rewards > invitees) {
            throw new IllegalArgumentException("reward count exceeds invitees");
        }
        return new InviteSummary(code, invitees, rewards);
    }
}
