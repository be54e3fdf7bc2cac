/*
 * Defines a fixed set of seven colour tags, built once in a static block and looked up by id, with
 * captions taken from application text or a per-tag property name.
 */
package uk.co.dralaza.mobile.tagging;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;

public final class Tag {

    public static final String PROPERTY_NAME_PREFIX = "system.tags.";
    public static final String PROPERTY_NAME_SUFFIX_CAPTION = ".name";

    /**
     * Holds every tag in id order; nothing outside this class adds to it.
     */
    private static final Vector LIST = new Vector();

    private final int id;
    private final int colourHint;
    private final String name;
    private final String defaultCaptionTextId;

    static {
        // getById indexes by position, so each id must equal the tag's insertion order: getById(3)
        // returns the green tag.
        add(0, -709081, "red", "APP_TAG_RED");
        add(1, -143337, "yellow", "APP_TAG_YELLOW");
        add(2, -47451, "pink", "APP_TAG_PINK");
        add(3, -11886548, "green", "APP_TAG_GREEN");
        add(4, -495081, "orange", "APP_TAG_ORANGE");
        add(5, -8576430, "purple", "APP_TAG_PURPLE");
        add(6, -14330681, "blue", "APP_TAG_BLUE");
    }

    private Tag(final int id, final int colourHint,
            final String name, final String defaultCaptionTextId) {

        this.id = id;
        this.colourHint = colourHint;
        this.name = name;
        this.defaultCaptionTextId = defaultCaptionTextId;
    }

    private static void add(final int id, final int colourHint,
            final String name, final String defaultCaptionTextId) {
        final Tag tag = new Tag(id, colourHint, name, defaultCaptionTextId);
        LIST.addElement(tag);
    }

    public static Enumeration getAllTags() {
        return LIST.elements();
    }

    public static Tag getById(final int id) {
        return (Tag)LIST.elementAt(id);
    }

    public static int getCount() {
        return LIST.size();
    }

    /**
     * Resolves the caption text id on each call rather than storing the text.
     */
    public String getCaptionDefault() {
        return Application.getText(defaultCaptionTextId);
    }

    /**
     * For the red tag this yields system.tags.red.name.
     */
    public String getCaptionPropertyName() {
        return PROPERTY_NAME_PREFIX + name + PROPERTY_NAME_SUFFIX_CAPTION;
    }

    public int getColourHint() {
        return colourHint;
    }

    public int getId() {
        return id;
    }
}
