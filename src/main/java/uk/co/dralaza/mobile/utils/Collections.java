/*
 * Static helpers for the platform's HashSet, Hashtable and Vector and for java.util.List. Copying
 * and merging go entry by entry, so a later put overwrites an earlier key. Ordering uses the
 * nested Comparator, which insertionSort consumes and CompoundComparator chains, while addOrdered
 * keeps a sorted List sorted.
 */
package uk.co.dralaza.mobile.utils;

import java.util.Enumeration;
import java.util.List;

import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;

/**
 * Similar to {@code java.util.Collections}, but this class provides helper methods
 * that are usable with cross-platform collections ({@code uk.co.dralaza.mobile.collections.*}).
 */
public final class Collections
{
    private Collections() {}

    public static void addAll(HashSet set, Object[] elements)
    {
        for (int i = 0; i < elements.length; i++) {
            set.add(elements[i]);
        }
    }

    /**
     * A key already in table takes the value from elements.
     */
    public static void addAll(Hashtable table, Hashtable elements)
    {
        Enumeration keys = elements.keys();

        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            table.put(key, elements.get(key));
        }
    }

    public static void addAll(Vector vector, Enumeration elements)
    {
        while (elements.hasMoreElements()) {
            vector.addElement(elements.nextElement());
        }
    }

    public static void addAll(Vector vector, Object[] array)
    {
        for (int i=0; i<array.length; ++i) {
            vector.addElement(array[i]);
        }
    }

    public static void addAll(Vector vector, int[] array)
    {
        for (int i = 0; i < array.length; ++i) {
            vector.addElement(new Integer(array[i]));
        }
    }

    /**
     * Inserts before the first entry that compares greater, so element follows any equal entries
     * and a sorted list stays sorted; adding 3 to [1, 3, 5] stops at index 2, giving [1, 3, 3, 5].
     * An empty list, or one with no greater entry, gets element appended at the end.
     */
    public static <E> void addOrdered(List<E> list, java.util.Comparator<E> comparator, E element)
    {
        final int size = list.size();

        if (size != 0) {
            int index = 0;

            do {
                if (comparator.compare(element, list.get(index)) < 0) {
                    list.add(index, element);
                    return;
                }
            } while (++index != size);
        }

        list.add(element);
    }

    /**
     * Same placement as the overload above, but compares selector keys: the new element's key is
     * computed once, while each list entry's key is computed again on every comparison.
     */
    public static <T, E> void addOrdered(List<E> list, java.util.Comparator<T> comparator, E element, Function<E, T> selector)
    {
        final int size = list.size();

        if (size != 0) {
            final T elemKey = selector.apply(element);
            int index = 0;

            do {
                if (comparator.compare(elemKey, selector.apply(list.get(index))) < 0) {
                    list.add(index, element);
                    return;
                }
            } while (++index != size);
        }

        list.add(element);
    }

    public static Vector clone(Vector vector)
    {
        final Vector target = new Vector(vector.size());
        Enumeration elements = vector.elements();

        while (elements.hasMoreElements()) {
            target.addElement(elements.nextElement());
        }

        return target;
    }

    /**
     * map2 is merged last, so its value wins for a key present in both.
     */
    public static Hashtable createMerged(Hashtable map1, Hashtable map2)
    {
        final Hashtable result = new Hashtable();
        merge(result, map1);
        merge(result, map2);
        return result;
    }

    /**
     * Stable in-place insertion sort that moves each element just after the nearest earlier entry
     * it is not smaller than, or to the front, and returns true only if something moved. For [3,
     * 1, 2]: 1 moves to index 0 giving [1, 3, 2], then 2 stops after 1 giving [1, 2, 3].
     */
    public static boolean insertionSort(Vector a, Comparator c)
    {
        boolean modified = false;

        for (int i = 1; i < a.size(); i++) {
            final Object p = a.elementAt(i);
            int k = -1;

            for (int j = i - 1; j >= 0; j--) {
                if (c.compare(p, a.elementAt(j)) >= 0) {
                    k = j + 1;
                }

                else if (j == 0) {
                    k = 0;
                }

                if (k != -1) {
                    if (k != i) {
                        // k is always below i here, so removing at i first does not shift the
                        // insert position.
                        a.removeElementAt(i);
                        a.insertElementAt(p, k);
                        modified = true;
                    }

                    break;
                }
            }
        }

        return modified;
    }

    public static void merge(Hashtable result, Hashtable sourceMap)
    {
        Enumeration keys = sourceMap.keys();

        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            result.put(key, sourceMap.get(key));
        }
    }

    /**
     * Removes every key whose value equals obj; the key scan runs only when events.contains(obj)
     * is true.
     */
    public static void removeElement(Hashtable events, Object obj)
    {
        if (events.contains(obj)) {
            Enumeration keys = events.keys();

            while (keys.hasMoreElements()) {
                final Object key = keys.nextElement();

                if (obj.equals(events.get(key))) {
                    events.remove(key);
                }
            }
        }
    }

    /**
     * Facade interface for different concrete comparators.
     */
    public static interface Comparator
    {
        /**
         * Callers treat a negative result as lhs ordered first and zero as a tie.
         */
        int compare(Object lhs, Object rhs);
    }

    /**
     * Compound comparator that can be composed of multiple sub-comparators.
     */
    public static class CompoundComparator
        implements Comparator
    {
        private final Vector comparators;

        // Ctor.
        // Takes an enumeration of {@code Comparator} objects.
        public CompoundComparator (Enumeration comparatorList)
        {
            comparators = new Vector();
            // The enumeration is drained into this instance's own Vector.
            addAll(comparators, comparatorList);
        }

        // Ctor.
        // Takes an array of {@code Comparator} objects.
        public CompoundComparator (Comparator[] comparators)
        {
            this.comparators = new Vector();
            addAll(this.comparators, comparators);
        }

        /**
         * @see Comparator#compare(Object, Object)
         */
        public int compare(Object lhs, Object rhs)
        {
            int result = 0;
            Enumeration comparators = this.comparators.elements();

            // The first non-zero result decides, later comparators only break ties, and an empty
            // list yields 0.
            while (comparators.hasMoreElements() && result == 0) {
                Comparator comparator = (Comparator)comparators.nextElement();
                result = comparator.compare(lhs, rhs);
            }

           return result;
        }
    }
}
