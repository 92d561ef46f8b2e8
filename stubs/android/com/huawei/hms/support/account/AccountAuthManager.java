// Stand-in for HMS Core's AccountAuthManager: the HUAWEI ID sign-in request and the reading of its result intent.
package com.huawei.hms.support.account;

import android.content.Intent;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.api.entity.auth.Scope;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class AccountAuthManager {
    /** Sign-in activity of HMS Core. */
    public static final String ACTION_SIGN_IN = "com.huawei.hms.account.SIGN_IN";
    /** Result extras: 0 for success or an HMS status code, the open id, and the granted scope URIs. */
    public static final String EXTRA_STATUS = "hms_status";
    public static final String EXTRA_OPEN_ID = "hms_open_id";
    public static final String EXTRA_SCOPES = "hms_scopes";
    /** Status when the result carries no sign-in data. */
    public static final int STATUS_NO_RESULT = 2001;

    private AccountAuthManager() {
    }

    /** The intent that asks HMS Core to sign in and grant these scopes. */
    public static Intent getSignInIntent(List<Scope> scopes) {
        String[] uris = new String[scopes.size()];
        for (int i = 0; i < uris.length; i++) uris[i] = scopes.get(i).getScopeUri();
        return new Intent(ACTION_SIGN_IN).setPackage("com.huawei.hwid").putExtra(EXTRA_SCOPES, uris);
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_STATUS)) {
            return Task.forException(new ApiException(STATUS_NO_RESULT));
        }
        int status = data.getIntExtra(EXTRA_STATUS, STATUS_NO_RESULT);
        if (status != 0) {
            return Task.forException(new ApiException(status));
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        String[] uris = data.getStringArrayExtra(EXTRA_SCOPES);
        if (uris != null) {
            for (String uri : uris) scopes.add(new Scope(uri));
        }
        return Task.forResult(new AuthAccount(data.getStringExtra(EXTRA_OPEN_ID), scopes));
    }
}
