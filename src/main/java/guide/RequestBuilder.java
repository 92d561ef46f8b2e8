package guide;

/** A fixed guide stage (warm-up or stretch): its Chinese label, short tip and long guide text. */
public final class RequestBuilder {
    public final Object label;
    public final Object tip;
    public final Object guideText;

    public RequestBuilder(String label, String tip, String guideText) {
        this.label = label;
        this.tip = tip;
        this.guideText = guideText;
    }
}
