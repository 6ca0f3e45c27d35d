/*
 * Copies each Kotlin Pair from an iterable into the given map, first as key and second as value,
 * and returns that same map.
 */
package collections;

import java.util.Map;

import kotlin.Pair;
import util.BaseUtils;

public class PairMapBuilder extends BaseUtils {

    public static final <K, V, M extends Map<? super K, ? super V>>
    M putPairsInto(final Iterable<? extends Pair<? extends K, ? extends V>> pairs, final M map) {
        // A later pair with an equal key replaces the earlier value.
        for(final Pair<? extends K, ? extends V> p : pairs)
            map.put(p.getFirst(), p.getSecond());
        return map;
    }

}
