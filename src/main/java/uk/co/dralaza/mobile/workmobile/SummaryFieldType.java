package uk.co.dralaza.mobile.workmobile;

/** Basic data object controlling the type information associated with a summary (header) field */
public class SummaryFieldType {
    /** Data type for a TEXT summary field */
    public static final int DATATYPE_TEXT = 0;
    /** Data type for a BOOLEAN summary field */
    public static final int DATATYPE_BOOLEAN = 1;
    /** Data type for a NUMBER summary field */
    public static final int DATATYPE_NUMBER = 2;
    /** Data type for a DATE/TIME summary field */
    public static final int DATATYPE_DATETIME = 3;

    /** The name of the summary field that this object represents */
    private final String name;
    /** The data type of the summary field that this object represents */
    private final int dataType;
    /** The id of the field that this summary field belongs to */
    private final int fieldId;

    /** Create a summary field type */
    public SummaryFieldType(String name, int dataType, int fieldId) {
        // dataType is expected to be one of the DATATYPE_ constants. SummaryField.create logs any
        // other value and treats the field as text.
        this.name = name;
        this.dataType = dataType;
        this.fieldId = fieldId;
    }

    /** @return the dataType */
    public int getDataType() {
        return this.dataType;
    }

    /** @return the fieldId */
    public int getFieldId() {
        return this.fieldId;
    }

    /** @return the name */
    public String getName() {
        return this.name;
    }
}
