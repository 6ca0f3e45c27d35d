/*
 * Checks that IterableWrapper iterates its list in order and that putPairsInto writes pairs into
 * the caller's map.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.Pair;

import org.junit.Test;

public class CollectionsTest {
    @Test
    public void wrapperIteratesAndPairsFillTheGivenMap() {
        Iterator<Object> items = new IterableWrapper(Arrays.asList("a", "b")).iterator();
        assertEquals("a", items.next());
        assertEquals("b", items.next());
        Map<String, Integer> map = new HashMap<>();
        // Both pairs use the key "k", so the later pair wins and the map ends with 2. putPairsInto
        // returns the same map it was given.
        assertSame(map, PairMapBuilder.putPairsInto(Arrays.asList(new Pair<>("k", 1), new Pair<>("k", 2)), map));
        assertEquals(Integer.valueOf(2), map.get("k"));
    }
}
