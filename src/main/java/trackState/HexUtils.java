package trackState;

import java.util.TimeZone;

/** The time zone of HTTP dates. */
public final class HexUtils {
    public static final TimeZone UTC = TimeZone.getTimeZone("GMT");

    private HexUtils() { }
}
