package D3;

import java.util.List;

/** Collection helpers under their obfuscated names. */
public abstract class m_2 {
    /** The elements as a fixed-size list. */
    public static <T> List<T> R(T[] elements) {
        return kotlin.collections.ArraysKt.asList(elements);
    }
}
