/*
 * Keeps one shared ClickListener3 built with argument 4, and builds profile and email Scope
 * objects once when the class loads.
 */
package app.auth2;

import gms.telemetry.client.ClickListener3;

import com.google.android.gms.common.api.Scope;

public abstract class AuthScopes {
    public static final ClickListener3 scopePool = new ClickListener3(4);

    static {
        new Scope("profile");
        new Scope("email");
    }
}
