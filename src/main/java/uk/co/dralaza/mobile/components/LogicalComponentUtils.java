package uk.co.dralaza.mobile.components;

/**
 * Utilities for functions common to logical controls (a.k.a. switches).
 */
public final class LogicalComponentUtils {

    public static final String DATA_FALSE = "false";
    public static final String DATA_TRUE = "true";
    
    /**
     * Prevent from creating instances of class since calls are static.
     */
    private LogicalComponentUtils() {
        
    }

    /**
     * Returns the state from a string representing boolean expression.
     * @param data The data to convert.
     * @return A boolean presentation.
     */
    public static final boolean getStringState(String data) {
        
        // Only "true" or "1", in any case, count as true. Null, empty and all other strings give
        // false.
        return DATA_TRUE.equalsIgnoreCase(data) || "1".equalsIgnoreCase(data);
    }
    
    /**
     * Returns whether a string is empty or a valid boolean expression.
     * @param data The data to check.
     * @return True if the data is valid.
     */
    public static final boolean getStringValid(String data) {
        
        // Null and empty count as valid, meaning no value. Other strings such as "yes" are
        // invalid.
        return data == null || data.length() == 0 ||
                DATA_TRUE.equalsIgnoreCase(data) || "1".equalsIgnoreCase(data) ||
                DATA_FALSE.equalsIgnoreCase(data) || "0".equalsIgnoreCase(data);
    }
}
