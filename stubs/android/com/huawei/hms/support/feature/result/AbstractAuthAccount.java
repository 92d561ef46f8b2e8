// Stand-in for HMS Core's AbstractAuthAccount: the signed-in HUAWEI ID and the scopes it granted.
package com.huawei.hms.support.feature.result;

import com.huawei.hms.support.api.entity.auth.Scope;
import java.util.Collections;
import java.util.Set;

public abstract class AbstractAuthAccount {
    private final String openId;
    private final Set<Scope> scopes;

    protected AbstractAuthAccount(String openId, Set<Scope> scopes) {
        this.openId = openId;
        this.scopes = Collections.unmodifiableSet(scopes);
    }

    public String getOpenId() {
        return openId;
    }

    public Set<Scope> getAuthorizedScopes() {
        return scopes;
    }
}
