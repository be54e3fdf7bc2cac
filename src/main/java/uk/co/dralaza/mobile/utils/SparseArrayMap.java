/*
 * Adapts an Android SparseArray to the IntegerMap interface by forwarding each keyed operation to
 * the array, with presence checks built on indexOfKey. Value iteration goes through one cached
 * Iterable whose iterators walk the array by position with valueAt, so values come back in the
 * SparseArray's ascending key order.
 */
package uk.co.dralaza.mobile.utils;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.NoSuchElementException;

/**
 * The {@link IntegerMap} implementation backed by an Android {@link SparseArray}.
 */
class SparseArrayMap<T> implements IntegerMap<T> {
    private final SparseArray<T> array;
    /**
     * Created on the first values() call and reused afterwards, since it holds no state of its
     * own.
     */
    private Iterable values;

    /**
     * Constructs an empty map with the specified initial capacity.
     *
     * @param initialCapacity The initial capacity.
     */
    SparseArrayMap(final int initialCapacity) {
        array = new SparseArray<>(initialCapacity);
    }

    @Override
    public void clear() {
        array.clear();
    }

    @Override
    public boolean contains(final int key) {
        // Tests the key rather than the value, so a key mapped to null still counts as present.
        return array.indexOfKey(key) >= 0;
    }

    @Override
    public T get(final int key) {
        return array.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getOrDefault(final int key, final T defaultValue) {
        return array.get(key, defaultValue);
    }

    @Override
    public boolean isEmpty() {
        return array.size() == 0;
    }

    @Override
    public void put(final int key, final T value) {
        array.put(key, value);
    }

    @Override
    public void putIfAbsent(final int key, final T value) {
        // Checking the index rather than calling get() means a key already holding null is left
        // untouched.
        if (array.indexOfKey(key) < 0) {
            array.put(key, value);
        }
    }

    @Override
    public T remove(final int key) {
        // A missing key and a key stored with null both return null, but only the missing key
        // leaves the array unchanged.
        final int index = array.indexOfKey(key);
        if (index < 0) {
            return null;
        }

        final T t = array.valueAt(index);
        array.removeAt(index);
        return t;
    }

    @Override
    public int size() {
        return array.size();
    }

    @Override
    public java.lang.Iterable<T> values() {
        Iterable values = this.values;
        if (values == null) {
            values = this.values = new Iterable();
        }

        return values;
    }

    /**
     * The {@link java.lang.Iterable} implementation that provides iteration over the map.
     */
    private final class Iterable implements java.lang.Iterable<T> {
        @Override
        @NonNull
        public java.util.Iterator<T> iterator() {
            return new Iterator();
        }
    }

    /**
     * The {@link java.util.Iterator} implementation that iterates over the values stored in the map.
     */
    private final class Iterator implements java.util.Iterator<T> {
        /**
         * A position in the array, not a key, running from 0 up to size() minus one.
         */
        int index = 0;

        @Override
        public boolean hasNext() {
            return index < array.size();
        }

        @Override
        public T next() {
            final int index = this.index;
            // Both hasNext and next compare against the live size, so the bound is re-read on
            // every step.
            if (index >= array.size()) {
                throw new NoSuchElementException();
            }

            final T t = array.valueAt(index);
            this.index = index + 1;
            return t;
        }
    }
}
