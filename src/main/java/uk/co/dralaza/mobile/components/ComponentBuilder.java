/*
 * Assembles a component definition by writing settings into a PersistenceLookup under
 * ComponentDefinition keys. The constructor records the type ID and makes the caption visible by
 * default. Setters may then be called in any order; buildDefinition wraps the lookup in a
 * PersistableComponentDefinition, and buildComponent passes that definition to a UIFactory.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.ui.UIFactory;

/**
 * Each setter overwrites any earlier value stored under the same key.
 */
public class ComponentBuilder {
    // -----------------------------------------------------------------------
    // PRIVATE MEMBERS
    // -----------------------------------------------------------------------
    private final PersistenceLookup lookup;

    // -----------------------------------------------------------------------
    // CONSTRUCTOR
    // -----------------------------------------------------------------------
    public ComponentBuilder(int typeID) {
        lookup = new PersistenceLookup();
        lookup.putInt(ComponentDefinition.DEF_TYPE_ID, typeID);
        // Caption visibility defaults to true, so a caller must call setCaptionVisible(false) to
        // hide it.
        setCaptionVisible(true);
    }

    // -----------------------------------------------------------------------
    // INTERFACE ( PUBLIC )
    // -----------------------------------------------------------------------
    public ComponentModel buildComponent(UIFactory factory) {
        // The factory chooses the model class; this only supplies the definition.
        return factory.createComponent(buildDefinition());
    }

    public ComponentDefinition buildDefinition() {
        return new PersistableComponentDefinition(lookup);
    }

    public void setButtonText(String val) {
        lookup.putString(ComponentDefinition.DEF_BUTTON_TEXT, val);
    }

    public void setCaption(String val) {
        lookup.putString(ComponentDefinition.DEF_CAPTION, val);
    }

    public void setCaptionVisible(boolean val) {
        lookup.putBoolean(ComponentDefinition.DEF_CAPTION_SHOW, val);
    }

    public void setCommandText(String val) {
        lookup.putString(ComponentDefinition.DEF_COMMAND_TEXT, val);
    }

    public void setDefaultValue(String val) {
        lookup.putString(ComponentDefinition.DEF_DEFAULT_VALUE, val);
    }

    public void setExplorerLabelIds(Vector val) {
        // A null vector throws NullPointerException; an empty one stores an empty array.
        int size = val.size();
        String[] res = new String[size];
        for (int i = 0; i < size; i++) {
            // Each element must be a String, or the cast throws ClassCastException.
            res[i] = (String) val.elementAt(i);
        }
        lookup.putStringArray(ComponentDefinition.DEF_EXPLORER_LABEL_IDS, res);
    }

    public void setHiddenExpressionString(String val) {
        lookup.putString(ComponentDefinition.DEF_HIDDEN_EXPRESSION, val);
    }

    public void setId(String val) {
        lookup.putString(ComponentDefinition.DEF_ID, val);
    }

    public void setLinkedPageIndex(int val) {
        lookup.putInt(ComponentDefinition.DEF_LINKED_PAGE_INDEX, val);
    }

    public void setMaxLength(int val) {
        // Stored as a decimal string, for example 50 becomes "50".
        lookup.putString(ComponentDefinition.DEF_MAX, "" + val);
    }

    public void setReadOnly(boolean val) {
        lookup.putBoolean(ComponentDefinition.DEF_READONLY, val);
    }

    public void setRequired(boolean val) {
        lookup.putBoolean(ComponentDefinition.DEF_REQUIRED, val);
    }

    public void setTagline(String val) {
        lookup.putString(ComponentDefinition.DEF_TAGLINE, val);
    }

    /**
     * Stored as an int, unlike the max length, which is stored as text.
     */
    public void setTextboxType(int val) {
        lookup.putInt(ComponentDefinition.DEF_TYPE, val);
    }
}
