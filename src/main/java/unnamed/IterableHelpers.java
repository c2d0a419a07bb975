package unnamed;

import java.util.Collection;

public final class IterableHelpers {
    /** A collection's size; any other iterable gives the default. */
    public static int collectionSizeOrDefault(Iterable<?> items, int defaultSize) {
        return items instanceof Collection ? ((Collection<?>) items).size() : defaultSize;
    }
}
