package app.net;

/**
 * The store of installation entries that the token and main-thread helpers read; kind tells which
 * helper built it (6: the main-thread holder).
 */
public final class ProtocolUtils {
    public final int kind;

    public ProtocolUtils() {
        this(0);
    }

    public ProtocolUtils(int kind) {
        this.kind = kind;
    }
}
