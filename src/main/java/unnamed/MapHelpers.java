/*
 * Builds a string map from name-value pairs, keeping the order in which they were given.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapHelpers {
    /** A map of the pairs, in the order given. */
    public static Map<String, String> mapOfPairs(NamedValue... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (NamedValue pair : pairs) {
            // A repeated name keeps its first position but takes the last value.
            map.put(pair.name, pair.value);
        }
        return map;
    }
}
