package uk.co.dralaza.mobile.userproperties;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

/**
 * used to manage the user-defined properties in use for a given user in a
 * session.
 */
public final class UserPropertyLookup {

    /** Parent lookup. */
    private UserPropertyLookup parent;
    private Hashtable definedProperties;

    protected UserPropertyLookup() {
        definedProperties = new Hashtable();
    }

    protected void setParent(UserPropertyLookup parent) {
        this.parent = parent;
    }

    /**
     * Clear the properties currently stored in this lookup.
     */
    public void clearDefinitions() {
        definedProperties.clear();
    }

    /**
     * returns the keys for properties defined in <i>this</i> lookup only, not
     * wrapped ancestor lookups
     */
    public Enumeration definedKeys() {
        return definedProperties.keys();
    }

    /**
     * Keys are case-insensitive; they are stored and searched in lower case. A missing key falls
     * back through the parent chain, and a key found nowhere returns an empty string rather than
     * null.
     */
    public String get(String key) {
        key = key.toLowerCase();
        String val = (String) definedProperties.get(key);
        // -- look to the parent if not defined here.
        if ((val == null) && (parent != null)) {
            val = parent.get(key);
        }
        return (val == null) ? "" : val;
    }

    /**
     * return the value of the user property specified by <code>key</code>. If no
     * such property exists, an <code>Empty</code> text is returned.
     * 
     * @param key the key to search for in the properties
     * @returns value of the user defined property specifed by
     *          <code>key</code>.
     */
    public Text get(Text key) {
        String result = get(key.getValue().toLowerCase());
        return (result == "") ? Text.EMPTY : new Text(result);
    }

    /**
     * Replace the user properties held here with those in the given lookup.
     * 
     * @param replacement The properties to use.
     */
    public void overrideDefinitions(UserPropertyLookup replacement) {
        // Only the replacement's own definitions are copied. Neither its parent nor this lookup's
        // parent is changed.
        this.definedProperties.clear();
        Enumeration e = replacement.definedProperties.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            this.definedProperties.put(key, replacement.definedProperties.get(key));
        }
    }

    public void put(String key, String value) {
        key = key.toLowerCase();
        // An empty value removes the key, so any parent's value for that key shows through again.
        if (value.length() == 0) {
            definedProperties.remove(key);
        } else {
            definedProperties.put(key, value);
        }
    }

    /**
     * add a property to the lookup.
     * 
     * @param key the name of the property.
     * @param value the value of the property.
     */
    public void put(Text key, Text value) {
        this.put(key.getValue().toLowerCase(), value.getValue());
    }

    /**
     * @return Number of properties defined in this lookup.
     */
    public int size() {
        return definedProperties.size();
    }

}
