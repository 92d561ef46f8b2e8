package route;

import app.session.Account;

/** The key that local routes of a signed-in account are stored under; null when nobody is signed in. */
public final class OwnerKeys {
    private OwnerKeys() {}

    public static String of(Account account) {
        return account == null ? null : account.namespace;
    }
}
