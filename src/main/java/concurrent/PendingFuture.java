package concurrent;

/** A future completed once: value stays null until the first completion sets it. */
public class PendingFuture {
    public volatile Object value;
}
