package app.auth;

import android.text.TextUtils;

import app.net.ProtocolUtils;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class TokenExpiryChecker {
    public static TokenExpiryChecker instance;
    // Tokens that lapse within this many seconds count as due for refresh.
    public static final long REFRESH_WINDOW_SECONDS = TimeUnit.HOURS.toSeconds(1L);
    // An "A" followed by 38 word characters or hyphens.
    public static final Pattern ID_PATTERN = Pattern.compile("\\AA[\\w-]{38}\\z");
    public final ProtocolUtils store;

    public TokenExpiryChecker(ProtocolUtils store){
        this.store = store;
    }

    public final boolean needsRefresh(isCountdownActive.PhotoTask task){
        // A missing or empty token always needs a refresh.
        if (TextUtils.isEmpty(task.token)){
            return true;
        }
        long expiresAt = task.issuedAt + task.expiresIn;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        // Both sides are in seconds. For example, with now at 1000 s, a token expiring at 4000 s
        // is due, because 4000 < 1000 + 3600.
        return expiresAt < timeUnit.toSeconds(System.currentTimeMillis()) + TokenExpiryChecker.REFRESH_WINDOW_SECONDS;
    }
}
