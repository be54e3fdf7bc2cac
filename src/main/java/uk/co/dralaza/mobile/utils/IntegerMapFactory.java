/*
 * Static factory for IntegerMap; create() delegates to create(0), and both return a
 * SparseArrayMap.
 */
package uk.co.dralaza.mobile.utils;

/**
 * Factory class to create {@code uk.co.dralaza.mobile.utils.IntegerMap}
 */
public abstract class IntegerMapFactory
{
    private IntegerMapFactory() {}

    public static <T> IntegerMap<T> create()
    {
        return create(0);
    }

    public static <T> IntegerMap<T> create(int initialSize)
    {
        return new SparseArrayMap<T>(initialSize);
    }

}
