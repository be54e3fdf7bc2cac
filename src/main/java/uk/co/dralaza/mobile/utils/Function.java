package uk.co.dralaza.mobile.utils;

/**
 * Similar to {@code java.util.function.Function<T, R>}
 */
@FunctionalInterface
public interface Function<T, R>
{
    R apply(T input);
}
