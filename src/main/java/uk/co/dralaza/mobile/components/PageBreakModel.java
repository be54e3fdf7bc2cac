/*
 * Page-break component whose value is a Logical: the checkbox state, or the evaluated result when
 * an expression drives it, which starts as Error.CALC. Its target and expression text come from
 * the component definition, and isCheckboxType needs both a real target and an expression. Values
 * arrive through setData text, user toggles and setState, and are read back by getState and
 * isSkipActive, which give the same answer.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.events.DataEntryBooleanListener;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Error;
import uk.co.dralaza.mobile.workmobile.evaluator.Logical;

public final class PageBreakModel extends ExpressionComponentModel implements
        PageBreakingComponent, DataEntryBooleanListener {

    public static final int ID = 10;
    /**
     * Either of these Target values means the page break has no target.
     */
    private static final String NO_TARGET_STRING = "n/a";
    private static final String NO_TARGET_STRING_2 = "";

    private String target;
    private String checkboxCaption;

    public PageBreakModel(final ComponentDefinition compDef) {
        super(compDef);
        TYPE_ID = ID;
        // While syncing, target and checkboxCaption stay null.
        if (!WMSyncManager.isSyncing()) {
            target = compDef.getString("Target");
            checkboxCaption = isUsingExpression() ? compDef
                    .getString("Expression") : "";
            clearValue();
        }
    }

    @Override
    protected void clearValue() {
        super.clearValue();
        DataType val;
        if (isUsingExpression()) {
            val = Error.CALC;
        } else {
            val = new Logical(false);
        }
        storeData(val);
    }

    @Override
    public final String getCaption() {
        return caption;
    }

    public String getExpressionCaption() {
        return checkboxCaption;
    }

    @Override
    public final Class getReturnedDataType() {
        return Logical.class;
    }

    /**
     * PageBreakModel implements this method with "logical".
     */
    @Override
    public final String getReturnedDataTypeString() {
        return "logical";
    }

    public boolean getState() {
        DataType observableData = getObservableData();
        boolean checked = false;
        // Anything other than a Logical, such as an error, reads as unchecked.
        if (observableData instanceof Logical) {
            checked = ((Logical) observableData).getValue();
        }
        return checked;
    }

    public String getTarget() {
        return target;
    }

    public boolean isCheckboxType() {
        // Needs both a real target and a non-empty expression, e.g. target "n/a" with an
        // expression still gives false.
        boolean hasTarget = !target.equals(NO_TARGET_STRING)
                && !target.equals(NO_TARGET_STRING_2);
        boolean hasStateExpr = checkboxCaption.length() > 0;
        return (hasStateExpr && hasTarget);
    }

    public boolean isSkipActive() {
        DataType observableData = getObservableData();
        if (observableData instanceof Logical) {
            return ((Logical) observableData).getValue();
        } else {
            return false;
        }
    }

    @Override
    public void onUserDataEntered(boolean val) {
        onValueOverridden();
        // Store new boolean and trigger observers.
        applyData(new Logical(val), new ValueChangedArgs(this));
    }

    @Override
    protected void setData(final String value) {
        super.setData(value);
        Logical boolVal;
        // An error token is stored as that error; otherwise the text must be a valid logical
        // string, or it is logged and ignored after super.setData has already received it.
        DataType error = Error.parse(value);
        ValueChangedArgs args;
        if (error == null) {
            if (LogicalComponentUtils.getStringValid(value)) {
                boolVal = new Logical(
                        LogicalComponentUtils.getStringState(value));
                args = new ValueChangedArgs(this);
            } else {
                Application.log(900,
                        "PageBreakModel failed to parse value from setData(): \""
                                + value + "\"");
                return;
            }
        } else {
            boolVal = null;
            args = new ValueChangedArgs(this);
        }
        applyData(error == null ? (DataType) boolVal : error, args);
    }

    public void setState(boolean val) {
        applyData(new Logical(val), new ValueChangedArgs(this));
    }
}
