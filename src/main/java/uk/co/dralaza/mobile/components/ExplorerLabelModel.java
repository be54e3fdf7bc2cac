/*
 * Expression-driven label that stores expression results straight into data, without the equality
 * check and change notification done by applyData.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

public final class ExplorerLabelModel extends ExpressionComponentModel {
    public static final int ID = 20;
    
    private String displayText;

    public ExplorerLabelModel(ComponentDefinition documentDefinition) {
        super(documentDefinition);
        TYPE_ID = ID;
    }
    
    public String getDisplayText() {
        return displayText;
    }

    protected void applyExpressionValue(DataType newData, ValueChangedArgs vc) {
        data = newData;
    }
    
    /**
     * Draft strings are ignored, so loadData leaves the value unchanged.
     */
    protected void setData(String dataString) {
        //Ignore
    }
    
    public Class getReturnedDataType() {
        return null;
    }
    
    public final String getReturnedDataTypeString() {
        return "null";
    }
}
