package app.linkedmap;

/** Told about a node before the map unlinks it, so an iterator can step past it. */
public interface SupportRemove {
    void onRemove(Node node);
}
