/*
 * Stand-in for the support library's ArraySet (the served AAR cannot go on Maven's class path):
 * a Set kept in a java.util.HashSet. Like the library's, its add and remove make no check for
 * concurrent modification: the cache service adds and removes from the main thread and from a
 * screen's cache-sync task, where the framework's android.util.ArraySet throws.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {
    /**
     * Iteration follows HashSet order, not the library ArraySet's order of ascending hash codes.
     */
    private final HashSet<E> set = new HashSet<E>();

    @Override
    public boolean add(E element) {
        return set.add(element);
    }

    @Override
    public boolean remove(Object element) {
        return set.remove(element);
    }

    @Override
    public boolean contains(Object element) {
        return set.contains(element);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
