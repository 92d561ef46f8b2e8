/*
 * Receives the result of a token request. A token is passed to RemotePushManager.syncToken along
 * with the notifier, and a failure posts a fixed message only while the target account is still
 * active.
 */
package push;

import android.content.Context;

import app.session.Account;
import app.session.SessionManager;

/** token 获取结果：成功时同步登记；失败时若目标账号仍有效则给出固定提示。 */
public final class TokenCallback implements com.google.android.gms.tasks.OnSuccessListener<Object>, com.google.android.gms.tasks.OnFailureListener {
    public final Context context;
    public final StatusPoster notifier;
    public final Account target;

    public TokenCallback(Context context, StatusPoster notifier, Account target) {
        this.context = context;
        this.notifier = notifier;
        this.target = target;
    }

    /**
     * Same fields as the other constructor, with the arguments in a different order.
     */
    public TokenCallback(Account target, Context context, StatusPoster notifier) {
        this.target = target;
        this.context = context;
        this.notifier = notifier;
    }

    @Override public void onSuccess(Object token) {
        // The cast expects the task to yield a String; any other type throws ClassCastException.
        RemotePushManager.syncToken(context, (String) token, notifier, target);
    }

    @Override public void onFailure(Exception e) {
        SessionManager tokenProvider = new SessionManager(context);
        // Checking the account first keeps a failure for a signed-out or switched account from
        // writing to the screen.
        if (target.isActive(tokenProvider)) {
            notifier.postStatus("未取得推送标识，请检查 Google 服务和网络；不影响站内消息");
        }
    }
}
