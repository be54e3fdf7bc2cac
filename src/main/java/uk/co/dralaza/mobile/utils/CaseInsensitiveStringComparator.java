package uk.co.dralaza.mobile.utils;

import java.util.Comparator;

/**
 * Factory for {@code Comparator} instances that compare text strings in case-insensitive fashion.
 */
public class CaseInsensitiveStringComparator
{
    public static final Comparator<String> INSTANCE = String.CASE_INSENSITIVE_ORDER;
}
