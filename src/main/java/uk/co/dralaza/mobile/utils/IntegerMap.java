/*
 * Declares an int-keyed map interface and one implementation, IntegerHashMap, which boxes each key
 * into an Integer and forwards every call to a java.util.HashMap.
 */
package uk.co.dralaza.mobile.utils;

import java.util.HashMap;

/**
 * Interface for structures that map {@code int} keys to arbitrary values of a generic type.
 * Similar to {@code SparseArray<E>} and {@code HashMap<Integer, E>}.
 */
public interface IntegerMap<T>
{
    void  clear();
    boolean  contains(int key);
    T  get(int key);
    T  getOrDefault(int key, T defaultValue);
    boolean  isEmpty();
    void  put(int key, T value);
    void  putIfAbsent(int key, T value);
    T  remove(int key);
    int  size();
    Iterable<T>  values();

    static final class IntegerHashMap<T>
        implements IntegerMap<T>
    {
        private final HashMap<Integer, T> map;

        public IntegerHashMap(int initialSize)
        {
            map = new HashMap<Integer, T>(initialSize);
        }

        public void clear()
        {
            map.clear();
        }

        public boolean contains(int key)
        {
            return map.containsKey(key);
        }

        public T get(int key)
        {
            return map.get(key);
        }

        /**
         * Uses containsKey rather than a null check, so a key stored with a null value returns
         * null, not defaultValue.
         */
        public T getOrDefault(int key, T defaultValue)
        {
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }

        public boolean isEmpty()
        {
            return map.isEmpty();
        }

        public void put(int key, T value)
        {
            map.put(key, value);
        }

        /**
         * A key already mapped, even to null, keeps its value.
         */
        public void putIfAbsent(int key, T value)
        {
            if (!map.containsKey(key)) {
                map.put(key, value);
            }
        }

        /**
         * Returns the removed value, or null when the key was absent.
         */
        public T remove(int key)
        {
            return map.remove(key);
        }

        public int size()
        {
            return map.size();
        }

        /**
         * Returns HashMap's live values view, so later puts and removes show through it.
         */
        public Iterable<T> values()
        {
            return map.values();
        }
    }
}
