/*
 * Ordered list of JSON elements. Equality and hashing follow the list, so element order matters,
 * and iteration walks the live list.
 */
package json.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class JsonArray extends JsonElement implements Iterable<JsonElement> {
    public final List<JsonElement> elements = new ArrayList<JsonElement>();

    @Override
    public boolean equals(Object o) {
        return (o == this)
                || (o instanceof JsonArray && ((JsonArray) o).elements.equals(elements));
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public Iterator<JsonElement> iterator() {
        return elements.iterator();
    }
}
