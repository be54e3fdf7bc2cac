/*
 * Turns one raw header value of a form record into a display string plus a sort key, choosing the
 * subclass from a SummaryFieldType data-type code. The create factory routes booleans to localised
 * yes/no text, date-times to their string form, numbers to a NumericSummaryField that keeps both
 * the parsed double and the original text, and anything else to text. Ordering goes through
 * compareTo: two numeric fields compare by value, two text fields by their text, and a mixed pair
 * falls back to comparing fixed-width padded sorting strings. SORTING_COMPARATOR applies this
 * field by field to order job records.
 */
package uk.co.dralaza.mobile.workmobile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.LogicalComponentUtils;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.utils.Collections;
import uk.co.dralaza.mobile.utils.MathUtils;
import uk.co.dralaza.mobile.utils.Strings;

/** Data object storing a field in the header section of a form. This field is of unknown type */
public abstract class SummaryField {
    /**
     * Orders two JobDataObjects by walking their summary fields in step; the first unequal pair
     * decides. If every shared position is equal, the record with more fields sorts after the
     * other, e.g. fields [a, b] against [a] gives 1.
     */
    public static final Collections.Comparator SORTING_COMPARATOR = new Collections.Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            JobDataObject j1 = (JobDataObject) o1;
            JobDataObject j2 = (JobDataObject) o2;
            Enumeration e1 = j1.summaryFields();
            Enumeration e2 = j2.summaryFields();
            while (e1.hasMoreElements() && e2.hasMoreElements()) {
                SummaryField f1 = (SummaryField) e1.nextElement();
                SummaryField f2 = (SummaryField) e2.nextElement();
                int i = f1.compareTo(f2);
                if (i != 0) {
                    return i;
                }
            }
            if (e1.hasMoreElements()) {
                return 1;
            } else if (e2.hasMoreElements()) {
                return -1;
            }
            return 0;
        }

    };

    /**
     * Formats hours and minutes on a 24-hour clock for createTime, e.g. 09:05.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /* In most circumstances instances of this class should be created via one of the factory methods. */

    public static SummaryField create(String value, String fieldName, int dataType) {
        // The dataType values are the SummaryFieldType constants; any other code falls through to
        // the default branch.
        switch (dataType) {
        case SummaryFieldType.DATATYPE_BOOLEAN:
            boolean booleanValue = LogicalComponentUtils.getStringState(value);
            return createBoolean(booleanValue, fieldName);
        case SummaryFieldType.DATATYPE_DATETIME:
            DateTime dateValue;
            dateValue = new DateTime(value);
            return createDateTime(dateValue, fieldName);
        case SummaryFieldType.DATATYPE_TEXT:
            return createText(value, fieldName);
        case SummaryFieldType.DATATYPE_NUMBER:
            double doubleValue = 0;
            try {
                // On a parse failure doubleValue stays 0, so the field sorts as zero against other
                // numbers while getValue still returns the raw text.
                doubleValue = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                Application.log(900, "Failed to parse summary as number: \"" + value + "\"", e);
            }
            return createNumber(doubleValue, value, fieldName);
        default:
            // An unknown type is still stored as text, but keeps the unknown code so getDataType
            // reports it unchanged.
            Application.log(900, "Unknown summary field type: " + dataType, null);
            return new TextSummaryField(value, fieldName, dataType);
        }
    }

    public static SummaryField createBoolean(boolean booleanValue, String fieldName) {
        // The stored value is the localised yes/no text, so these fields sort as strings, not as
        // booleans.
        String textValue = Application.getText(booleanValue ? "COMMON_YES" : "COMMON_NO");
        return new TextSummaryField(textValue, fieldName, SummaryFieldType.DATATYPE_BOOLEAN);
    }

    public static SummaryField createDateTime(DateTime DateTimeValue, String fieldName) {
        return new TextSummaryField(DateTimeValue.toString(), fieldName, SummaryFieldType.DATATYPE_DATETIME);
    }

    public static SummaryField createNumber(double numberValue, String stringValue, String fieldName) {
        return new NumericSummaryField(numberValue, stringValue, fieldName, SummaryFieldType.DATATYPE_NUMBER);
    }

    public static SummaryField createText(String textValue, String fieldName) {
        return new TextSummaryField(textValue, fieldName, SummaryFieldType.DATATYPE_TEXT);
    }

    public static SummaryField createTime(DateTime DateTimeValue, String fieldName) {
        // Keeps only hours and minutes, yet is tagged DATATYPE_DATETIME just like createDateTime.
        return new TextSummaryField(timeFormat.format(DateTimeValue), fieldName, SummaryFieldType.DATATYPE_DATETIME);
    }

    private final int dataType;

    private final String fieldName;

    protected SummaryField(String fieldName, int dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    /**
     * Default ordering, used by the subclasses when the other field is of a different kind.
     */
    public int compareTo(SummaryField f) {
        return getSortingString().compareTo(f.getSortingString());
    }

    public int getDataType() {
        return this.dataType;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    protected abstract String getSortingString();

    public abstract String getValue();

    /** Data object storing a numeric field in the header section of a form */
    private static class NumericSummaryField extends SummaryField {
        /**
         * 4000 '0' characters used to left-pad numeric strings to a fixed width, so for plain
         * non-negative integers string order matches numeric order.
         */
        protected static final char[] zeroPadding = new char[4000];
        static {
            for (int c = 0; c < 4000; c++)
                zeroPadding[c] = '0';
        }
        private final double value;
        private final String valueString;

        public NumericSummaryField(double value, String valueString, String fieldName, int type) {
            super(fieldName, type);
            this.value = value;
            this.valueString = valueString;
        }

        @Override
        public int compareTo(SummaryField f) {
            if (f instanceof NumericSummaryField) {
                NumericSummaryField nsf = (NumericSummaryField) f;
                // Both fields are numeric, so the parsed doubles decide, e.g. 7 sorts before 12.
                return MathUtils.compare(this.value, nsf.value);
            } else {
                // Against a non-numeric field, both sides compare by their padded sorting strings.
                return super.compareTo(f);
            }

        }

        @Override
        public String getSortingString() {
            StringBuffer sb = new StringBuffer(4000);
            // Pads to exactly 4000 characters, e.g. "12" gets 3998 zeros in front, so valueString
            // must not be longer than 4000 characters.
            sb.append(zeroPadding, 0, zeroPadding.length - valueString.length());
            sb.append(valueString);
            return sb.toString();
        }

        @Override
        public String getValue() {
            return this.valueString;
        }

    }

    /** Data object storing a field in the header section of a form */
    private static class TextSummaryField extends SummaryField {
        /**
         * 4000 spaces used to right-pad text to a fixed width; the array is filled by the static
         * block at the end of the class.
         */
        protected static final char[] spacePadding = new char[4000];
        private final String text;

        public TextSummaryField(String text, String fieldName, int dataType) {
            super(fieldName, dataType);
            // The "\n\r" pair is replaced first so it becomes one space; "a\n\rb" gives "a b",
            // while "a\r\nb" gives "a  b" with two spaces.
            this.text = Strings.replaceAll(text, "\n\r", " ").replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        }

        @Override
        public int compareTo(SummaryField f) {
            if (f != null && f instanceof TextSummaryField) {
                TextSummaryField tsf = (TextSummaryField) f;
                // Two text fields compare their normalised text directly, without padding.
                return this.text.compareTo(tsf.text);
            } else {
                return super.compareTo(f);
            }
        }

        @Override
        public String getSortingString() {
            StringBuffer sb = new StringBuffer(4000).append(this.text);
            // Appends the tail of the space array so the result is exactly 4000 characters long;
            // text must not be longer than that.
            return sb.append(spacePadding, this.text.length(), spacePadding.length - this.text.length()).toString();
        }

        @Override
        public String getValue() {
            return this.text;
        }

        static {
            // Runs once when the class is initialised, before any instance can be padded.
            for (int c = 0; c < 4000; c++)
                spacePadding[c] = ' ';
        }
    }
}
