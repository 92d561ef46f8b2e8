// Stand-in for HMS Core's Scope: one authorization scope, equal by its URI.
package com.huawei.hms.support.api.entity.auth;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Scope && ((Scope) other).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
