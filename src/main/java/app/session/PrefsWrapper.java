package app.session;

/** Holds the session store the API client reads its owner from. */
public final class PrefsWrapper {
    public final SessionManager session;

    public PrefsWrapper(SessionManager session) {
        this.session = session;
    }
}
