/*
 * Collects an array's non-null entries into a new list, keeping their order.
 */
package unnamed;

import java.util.ArrayList;

public final class ArrayHelpers {
    /** The non-null items, in order. */
    public static <T> ArrayList<T> filterNotNull(T[] items) {
        ArrayList<T> list = new ArrayList<>();
        // A null array itself throws here, when the loop reads it.
        for (T item : items) {
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
