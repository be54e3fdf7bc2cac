/*
 * Gives read access to one component's settings as key/value pairs. The string constants are the
 * keys: ComponentBuilder writes values under them, and models read them back through the typed
 * getters. isValueDefined and keys let a caller check or list what was set, and
 * getPersistenceLookup exposes the underlying storage.
 */
package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;

/**
 * Describes a component.
 */
public interface ComponentDefinition {
    public static final String ANNOTATE_ALLOWED    = "Annotate";
    public static final String DEF_ALIGN           = "Align";
    public static final String DEF_BG_COLOUR       = "Bg";
    public static final String DEF_BUTTON_TEXT     = "ButtonText";
    public static final String DEF_CAPTION         = "Caption";
    /**
     * ComponentBuilder sets this to true by default; while syncing, ComponentModel ignores it and
     * treats the caption as visible.
     */
    public static final String DEF_CAPTION_SHOW    = "ShowCaption";
    public static final String DEF_COMMAND_TEXT    = "CommandText";
    public static final String DEF_DATA_FIELD      = "Field";
    public static final String DEF_DEFAULT_VALUE   = "Default";
    /**
     * Written by ComponentBuilder as a String array built from a Vector.
     */
    public static final String DEF_EXPLORER_LABEL_IDS = "ExplorerLabelIds";
    public static final String DEF_EXPRESSION      = "Expression";
    /**
     * Read as the starting hidden flag, except during sync, when the component starts visible.
     */
    public static final String DEF_HIDDEN          = "Hidden";
    /**
     * Parsed by ExpressionHelper; a result that is not Logical leaves the component visible.
     */
    public static final String DEF_HIDDEN_EXPRESSION = "HiddenExpression";
    /**
     * ComponentModel also parses this as an int; an empty or non-numeric value gives 0, and a
     * non-numeric one is logged.
     */
    public static final String DEF_ID              = "Id";
    public static final String DEF_ITEM_CAPTIONS   = "ItemCaptions";
    public static final String DEF_ITEM_SEGENTS    = "Segments";
    public static final String DEF_LENGTH_MAX      = "MaxLen";
    public static final String DEF_LENGTH_MIN      = "MinLen";
    public static final String DEF_LINKED_PAGE_INDEX = "LinkedPageIndex";
    public static final String DEF_MAX             = "Max";
    public static final String DEF_MIN             = "Min";
    public static final String DEF_MUID_DEFAULT    = "MUID";
    public static final String DEF_MULTILINE       = "MultiLine";
    public static final String DEF_OPERATOR_EDITABLE = "ReadOnly";
    public static final String DEF_PAGE_TARGET     = "Target";
    public static final String DEF_PARENT_COMPONENT_CAPTION = "ParentCaption";
    public static final String DEF_READONLY        = "ReadOnly";
    public static final String DEF_REGEX_ID        = "RegexId";
    public static final String DEF_REQUIRED        = "Required";
    public static final String DEF_REQUIRED_EXPRESSION = "RequiredExpression";
    public static final String DEF_SUBFORM_ID      = "Form";
    public static final String DEF_SUMMARY_FIELD_IDS = "SummaryFieldIDs";
    public static final String DEF_TAGLINE         = "Tagline";
    public static final String DEF_TAG_ID          = "TagId";
    /**
     * ComponentBuilder writes this as an int through setTextboxType.
     */
    public static final String DEF_TYPE            = "Type";
    /**
     * Set by the ComponentBuilder constructor, so every built definition has it.
     */
    public static final String DEF_TYPE_ID         = "TypeId";
    public static final String GALLERY_ALLOWED     = "Gallery";
    /** Key of the component's unique name */
    public static final String UNIQUE_NAME        = "UniqueName";
    /** Key of the component's XML code name */
    public static final String XML_CODE           = "XMLEncodeName";

    public boolean getBoolean(String key);
    public int getInt(String key);
    public int[] getIntArray(String key);
    public PersistenceLookup getPersistenceLookup();
    public String getString(String key);
    public String[] getStringArray(String key);
    /**
     * Lets a caller tell an absent key from one holding a default value.
     */
    public boolean isValueDefined(String key);
    public Enumeration keys();
}
