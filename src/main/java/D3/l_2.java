package D3;

import java.util.List;

/** List helpers under their obfuscated names. */
public abstract class l_2 {
    /** The first element; throws on an empty list. */
    public static <T> T c0(List<? extends T> list) {
        return kotlin.collections.CollectionsKt.first(list);
    }

    /** The first element, or null for an empty list. */
    public static <T> T d0(List<? extends T> list) {
        return kotlin.collections.CollectionsKt.firstOrNull(list);
    }
}
