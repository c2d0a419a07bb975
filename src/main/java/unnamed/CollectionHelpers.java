/*
 * Copies a collection into a new insertion-ordered set or a new list, so callers can change the
 * copy without touching the source.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CollectionHelpers {
    /** The distinct items, in first-seen order. */
    public static <T> Set<T> toMutableSet(Collection<T> items) {
        // A duplicate keeps the position of its first occurrence.
        return new LinkedHashSet<>(items);
    }

    public static <T> List<T> toList(Collection<T> items) {
        return new ArrayList<>(items);
    }
}
