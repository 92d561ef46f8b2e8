package app.session;

/** A TokenCallback that takes the body of a reply as text. */
public interface TextResponseCallback extends TokenCallback {
    void onResponse(String body);

    @Override
    default void onToken(String body) {
        onResponse(body);
    }
}
