package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

public final class CollectionHelpers {
    /** The distinct items, in first-seen order. */
    public static <T> Set<T> toMutableSet(Collection<T> items) {
        return new LinkedHashSet<>(items);
    }

    public static <T> List<T> toList(Collection<T> items) {
        return new ArrayList<>(items);
    }

    /**
     * Bits 0 to 3 of defaults mark separator, prefix, postfix and transform as left at their
     * defaults: ", ", "", "" and the item's own text.
     */
    public static <T> String joinToString(Iterable<T> items, CharSequence separator, CharSequence prefix,
                                          CharSequence postfix, Function<? super T, ? extends CharSequence> transform, int defaults) {
        StringJoiner joiner = new StringJoiner((defaults & 1) != 0 ? ", " : separator,
                (defaults & 2) != 0 ? "" : prefix, (defaults & 4) != 0 ? "" : postfix);
        for (T item : items) {
            joiner.add((defaults & 8) != 0 || transform == null ? String.valueOf(item) : transform.apply(item));
        }
        return joiner.toString();
    }
}
