/*
 * Holds a title component's tagline and caption as pieces split at alternating '{' and '}'
 * characters, and returns two fixed colour values. The tagline is split once at construction, and
 * the caption on each call to getCaptionItems().
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;

/**
 * Component model for Titles.
 */
public final class TitleModel extends ComponentModel implements ComponentWithHiddenProperty {

    public static final int ID = -4;

    private final static int BLUE = 0x456ba5;
    private final static int GREY = 0xacadad;

    /**
     * Null when the model is built during a sync, since the split is skipped then.
     */
    private String[] taglines;

    /**
     * Creates a new instance of the TitleModel class.
     */
    public TitleModel(ComponentDefinition definition) {
        super(definition);

        if (!WMSyncManager.isSyncing()) {
            taglines = splitLine(definition.getString("Tagline"));
        }

    }

    // Splits the text at alternating '{' and '}' characters
    private static String[] splitLine(String s) {

        Vector v = new Vector();

        // Even indices hold text outside braces and odd indices text inside: "A{B}C" gives ["A",
        // "B", "C"], "{A}" gives ["", "A"] and an empty string gives an empty array. A null string
        // throws NullPointerException at s.length().
        int i = 0;
        char endChar = '{';
        while (i < s.length()) {
            int i1 = s.indexOf(endChar, i);
            if (i1 < 0) {
                i1 = s.length();
            }
            String t = s.substring(i, i1);

            v.addElement(t);
            i = i1 + 1;
            if (endChar == '{') {
                endChar = '}';
            } else {
                endChar = '{';
            }
        }
        String[] result = new String[v.size()];
        for (int j = 0; j < result.length; j++) {
            String str = (String) v.elementAt(j);
            result[j] = str;
        }

        return result;
    }

    public final String[] getCaptionItems() {

        String sNewCaption = getCaption();

        // Re-split from getCaption() on each call rather than cached.
        return splitLine(sNewCaption);
    }

    public final int getPrimaryColour() {
        return GREY;
    }

    public final int getSecondaryColour() {
        return BLUE;
    }

    public final String[] getTaglineItems() {
        return taglines;
    }

}
