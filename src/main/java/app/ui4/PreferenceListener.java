/*
 * Watches shared preferences for a coach chat fragment and posts ActionRunnable action 2 on the UI
 * thread. Kind 0 does this when the chat session no longer matches the client; kind 1 does it when
 * the current user's sport key changes.
 */
package app.ui4;

public final class PreferenceListener implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    public final int kind;
    public final app.ui4.CoachChatFragment owner;

    public PreferenceListener(app.ui4.CoachChatFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onSharedPreferenceChanged(android.content.SharedPreferences sp, String key) {
        switch (kind) {
            case 0:
                app.ui4.CoachChatFragment chatFragment = owner;
                // A null session is left alone; only a session that exists but no longer matches
                // triggers the refresh.
                if (chatFragment.chatSession != null && !chatFragment.chatSession.matches(chatFragment.chatClient)) {
                    android.app.Activity activity = chatFragment.k();
                    if (activity != null) {
                        activity.runOnUiThread(new app.ui4.ActionRunnable(chatFragment, 2));
                    }
                }
                break;
            default:
                app.ui4.CoachChatFragment sportFragment = owner;
                String userId = app.achievements.AppSupport.currentUserId(sportFragment.chatClient);
                boolean isSportKey;
                // A null key counts as a match, but a missing user id never does. For example,
                // user 42 reacts only to the key sport:42 or to a null key.
                if (key == null) {
                    isSportKey = true;
                } else {
                    isSportKey = key.equals("sport:" + userId);
                }
                if (userId == null) {
                    isSportKey = false;
                }
                // The posted action only runs while an activity is available; otherwise the change
                // is ignored.
                if (isSportKey) {
                    android.app.Activity activity = sportFragment.k();
                    if (activity != null) {
                        activity.runOnUiThread(new app.ui4.ActionRunnable(sportFragment, 2));
                    }
                }
                break;
        }
    }
}
