package routeLabel;

import android.text.TextUtils;

import java.util.Objects;

/** Small argument checks. */
public final class DialogShowListener {
    private DialogShowListener() {
    }

    /** Equality that treats two nulls as equal. */
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /** Returns value, or throws IllegalArgumentException with message when it is empty. */
    public static String requireNotEmpty(String value, String message) {
        if (TextUtils.isEmpty(value)) throw new IllegalArgumentException(message);
        return value;
    }
}
