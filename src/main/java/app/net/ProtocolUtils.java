package app.net;

/** The store of installation entries that the token and main-thread helpers read. */
public final class ProtocolUtils {
}
