/*
 * Option-list component of type 6 built on MultiItemComponentModel; outside a sync it resets to
 * its cleared value at construction, and it shows no caption decoration.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

public final class OptionModel extends MultiItemComponentModel {
    public static final int ID = 6;

    public OptionModel(final ComponentDefinition compDef) {
        super(compDef, true);
        TYPE_ID = ID;
        if (!WMSyncManager.isSyncing()) {
            clearValue();
        }
    }

    @Override
    public String getCaptionDecoration() {
        return "";
    }

    public void setOptionData(DataType data) {
    }
}
