// Stand-in for HMS Core's AuthAccount: the account a HUAWEI ID sign-in returns.
package com.huawei.hms.support.account.result;

import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.feature.result.AbstractAuthAccount;
import java.util.Set;

public class AuthAccount extends AbstractAuthAccount {
    public AuthAccount(String openId, Set<Scope> scopes) {
        super(openId, scopes);
    }
}
