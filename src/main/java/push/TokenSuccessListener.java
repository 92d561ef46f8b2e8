/*
 * Forwards a fetched token to RemotePushManager.syncToken for the target account, without any
 * status notifier.
 */
package push;

import android.content.Context;

import app.session.Account;

/** 取得 token 后同步登记，不回报状态。 */
public final class TokenSuccessListener implements com.google.android.gms.tasks.OnSuccessListener<Object> {
    public final Context context;
    public final Account target;

    public TokenSuccessListener(Context context, Account target) {
        this.context = context;
        this.target = target;
    }

    public TokenSuccessListener(Account target, Context context) {
        this.target = target;
        this.context = context;
    }

    @Override public void onSuccess(Object token) {
        // Passing null as the notifier means no status callback is supplied for this registration.
        RemotePushManager.syncToken(context, (String) token, null, target);
    }
}
