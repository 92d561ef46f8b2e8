package okio.bytes;

import java.util.logging.Logger;

/** The logger of this I/O code. */
public final class Internal {
    public static final Logger logger = Logger.getLogger("okio.Okio");

    private Internal() { }
}
