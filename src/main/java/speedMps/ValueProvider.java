package speedMps;

/** A value kept in a field descriptor's property map. */
public interface ValueProvider {
}
