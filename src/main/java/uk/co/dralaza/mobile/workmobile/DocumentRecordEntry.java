package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.collections.Vector;

/**
 * This class hold all the details that make up a document.
 */
public class DocumentRecordEntry {

    /**
     * The separator must never appear in any field value, or internalise reads the wrong value
     * into each later field.
     */
    public static String separator = "pUrPleaKiWillCoMefOryOou";

    public String id;
    public String name;
    public String keywords;
    public String username;
    public String libraryName;
    public String revision;
    public String libraryId;
    public String relevantFormIds;
    public String size;
    public String actualFileName;

    /**
     * Default Constructor
     */
    public DocumentRecordEntry() {
        id = "";
        name = "";
        keywords = "";
        username = "";
        libraryName = "";
        revision = "";
        libraryId = "";
        relevantFormIds = "";
        size = "";
        actualFileName = "";
    }

    /**
     * This method extracts all the tokens from the passed in string and returns
     * the results in a vector
     * 
     * @param unSplitString
     *            String to be split
     * @param separator
     *            String used to divide other strings
     * @return Vector
     */
    Vector splitBySeparator(final String unSplitString, final String separator) {

        boolean keepGoing = true;
        final Vector splitStrings = new Vector();
        int startPos = 0;

        while (keepGoing == true) {
            // Example: "a", separator, "b", separator gives "a", "b" and a trailing empty string;
            // input without the separator gives one element holding the whole input.
            final int idx = unSplitString.indexOf(separator, startPos);

            if (idx != -1) {
                try {
                    final String newString = unSplitString.substring(startPos, idx);
                    splitStrings.addElement(newString);
                    startPos = separator.length() + idx;
                } catch (final Exception ex) {
                    keepGoing = false;
                }
            } else {
                final String newString = unSplitString.substring(startPos);
                splitStrings.addElement(newString);
                keepGoing = false;
            }
        }

        return splitStrings;
    }

    /**
     * This method combines all the DocumentRecordEntry values into a new string
     * for persistence.
     * 
     * @return String
     */
    public String externalise() {
        final StringBuffer buffer = new StringBuffer();

        // Ten fields joined by nine separators; size and actualFileName come before
        // relevantFormIds, and internalise must read them in this same order.
        buffer.append(id + separator + name + separator + keywords + separator
            + username + separator + libraryName + separator + revision + separator
            + libraryId + separator + size + separator + actualFileName + separator
            + relevantFormIds);
        return buffer.toString();
    }

    /**
     * This method pulls all the values out of the passed in string and populate
     * the DocumentRecordEntry.
     * 
     * @param loadString
     *            String
     */
    public void internalise(final String loadString) {

        new Vector();
        final Vector loadedFields = splitBySeparator(loadString, DocumentRecordEntry.separator);

        // Fields are assigned in order until one is missing. Example: seven pieces set id through
        // libraryId, while size, actualFileName and relevantFormIds keep their old values. Pieces
        // beyond the tenth are ignored.
        try {
            id = loadedFields.elementAt(0).toString();
            name = loadedFields.elementAt(1).toString();
            keywords = loadedFields.elementAt(2).toString();
            username = loadedFields.elementAt(3).toString();
            libraryName = loadedFields.elementAt(4).toString();
            revision = loadedFields.elementAt(5).toString();
            libraryId = loadedFields.elementAt(6).toString();
            size = loadedFields.elementAt(7).toString();
            actualFileName = loadedFields.elementAt(8).toString();
            relevantFormIds = loadedFields.elementAt(9).toString();
        } catch (final Exception ex) {
            // Missing fields keep their previous values.
        }

        return;
    }

}
