package app.session;

/** A StatusListener that takes a reply's text and whether it came from the cache. */
public interface CachedTextCallback extends StatusListener {
    void onCachedResponse(String body, boolean fromCache);

    @Override
    default void onStatus(String body, boolean fromCache) {
        onCachedResponse(body, fromCache);
    }
}
