package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class pJ {
    private pJ() {
    }

    /** A map of the given pairs, in the order given. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> F(FR... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (FR pair : pairs) {
            map.put((K) pair.first, (V) pair.second);
        }
        return map;
    }
}
