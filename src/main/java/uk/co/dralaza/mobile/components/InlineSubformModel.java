/*
 * Subform component model that starts with a cleared value outside a sync and exposes its
 * observable data as a string.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.workmobile.WMSyncManager;

public final class InlineSubformModel extends SubformComponentModel implements PageBreakingComponent
{
    public static final int ID = 23;
    public static InlineSubformModel currentInlineSubMod;
     
    public InlineSubformModel(ComponentDefinition aDefinition)
    {
        super(aDefinition);
        TYPE_ID = ID;
        
        if (!WMSyncManager.isSyncing())
        {
            clearValue();
        }
    }

    /**
     * Gives an empty string when there is no observable data, so callers never receive null.
     */
    public final String getData() {
        if(getObservableData()==null) {
            return "";
        }else {
            return getObservableData().toString();
        }   
    }
}
