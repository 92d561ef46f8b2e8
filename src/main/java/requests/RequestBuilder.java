package requests;

/** What the workout picker's guide sheet is about: the sport's label (title) and the workout's kind key. */
public final class RequestBuilder {
    public final Object title;
    public final Object kind;

    public RequestBuilder(String title, String kind) {
        this.title = title;
        this.kind = kind;
    }
}
