package feedback;

import app.session.JsonCallback2;

import org.json.JSONObject;

/**
 * Kind 20: the answer to a rating of a coach reply. The rating is best effort: the button already
 * shows it, and neither outcome changes the chat.
 */
public final class FeedbackCallback implements JsonCallback2 {
    public final int kind;

    public FeedbackCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onSuccess(JSONObject data) {
    }

    @Override
    public void onError(String reason) {
    }
}
