/*
 * Models a phone-call component with fixed button text, holding its number in a field set to a
 * fixed string.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;

public class PhoneCallModel extends ComponentModel implements ComponentWithHiddenProperty
{
    /**
     * Mobile data control identifier
     */
    public static final int ID = 9;
    
    private String data = "07700900123";
    
    public PhoneCallModel(ComponentDefinition definition)
    {
        super(definition);
        WMSyncManager.isSyncing();
    }
    
    public String getButtonText()
    {
        return "Make Call";
    }
    
    public String getData()
    {
        // Returns an empty string whatever the stored number is; the number is exposed only
        // through getNumber.
        return "";
    }
    
    public String getNumber()
    {
        return data;
    }
    
    public void setNativePeer(ComponentPeer nativePeer)
    {
        super.setNativePeer(nativePeer);
    }
}
