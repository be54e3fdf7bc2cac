package uk.co.dralaza.mobile.components;

/**
 * A component that contains a minimum and maximum value.
 */
public interface ComponentWithMinMaxValues {
    /**
     * Bounds are strings; each implementer decides what they mean.
     */
    public String getMax();
    public String getMin();
}
