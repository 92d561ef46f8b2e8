/*
 * Sends the coach chat message when the keyboard's send action fires.
 */
package app.ui4;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final CoachChatFragment fragment;

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            fragment.sendMessage();
            // Returning true consumes the send action, and any other action returns false so the
            // default handling still runs.
            return true;
        }
        return false;
    }

    public EditorActionListener(CoachChatFragment fragment) {
        this.fragment = fragment;
    }
}
