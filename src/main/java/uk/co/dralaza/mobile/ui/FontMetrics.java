package uk.co.dralaza.mobile.ui;

/**
 * Font measurements, with helpers added to
 * calculate the length of a string
 */
public abstract class FontMetrics {
    /** Returns the width (in pixels) of the given char */
    public abstract int getCharWidth(char ch);

    /** Returns the width (in pixels) of a given char array */
    public final int getCharsWidth(char[] str) {
        return getCharsWidth(str, 0, str.length);
    }

    /** Returns the width (in pixels) of a given char array, between a specified start and end */
    public int getCharsWidth(char[] str, int sidx, int eidx) {
        // sidx is inclusive and eidx exclusive; e.g. char widths 3, 4 and 5 over 0..2 give 7.
        int len = 0;

        for (int i = sidx; i < eidx; i++)
            len += getCharWidth(str[i]);

        return len;
    }

    /** Returns the distance between successive lines */
    public abstract int getLineHeight();

    /** Returns the width (in pixels) of a given string */
    public final int getStringWidth(String str) {
        return getCharsWidth(str.toCharArray());
    }
}
