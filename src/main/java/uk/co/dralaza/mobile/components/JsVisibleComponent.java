/*
 * Contract for reading a component's value as a string and attempting to set it from one.
 */
package uk.co.dralaza.mobile.components;

public interface JsVisibleComponent 
{
    String getJsValue();

    boolean trySetValue(String newValue);
}
