package uk.co.dralaza.mobile.dataaccess.impl;

/**
 * Container to hold type information.
 */
class CodenameOneType {

    /**
     * The type name.
     */
    public String name;

    /**
     * The type descriptor.
     */
    public byte typeDescriptor;
}
