/*
 * An ArrayList that inserts each element at its sorted position, found by binary search. This
 * keeps the list in natural order, provided elements are added only through add(E).
 */
package com.raldetra.quoda.suggestions;

import java.util.ArrayList;
import java.util.Collections;

public class SortedArrayList<E extends Comparable<E>> extends ArrayList<E> {

    @Override
    public boolean add(final E item) {
        if (item == null) {
            return false;
        }

        // A miss returns minus the insertion point minus one; -3 becomes index 2. On a hit, the
        // new item goes in at the found index, next to its equal.
        int index = Collections.binarySearch(this, item);
        if (index < 0) {
            index = (index + 1) * -1;
        }
        super.add(index, item);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean remove(final Object object) {
        // The object is cast to E without a check; compareTo inside the search then meets it as an
        // E.
        final E castedItem = (E)object;
        final int index = Collections.binarySearch(this, castedItem);
        if (index >= 0) {
            super.remove(index);
            return true;
        }
        return false;
    }
}
