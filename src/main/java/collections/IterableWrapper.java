/*
 * Lets a raw Java Iterable be used as a Kotlin Sequence of Object by handing iteration to it.
 */
package collections;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class IterableWrapper implements Sequence<Object> {

    public final Iterable iterable;

    public IterableWrapper(Iterable iterable) {
        this.iterable = iterable;
    }

    @Override
    public Iterator<Object> iterator() {
        // Each call asks the wrapped iterable for a new iterator.
        return iterable.iterator();
    }

}
