package uk.co.dralaza.mobile.components;

/**
 * Implemented by components that report whether a value was entered.
 */
public interface VectorDataComponent {

    // This is used to determine whether a value has been entered in a field.
    public boolean isDataCaptured();

}
