/*
 * Keeps the chosen string alongside the stored data, so getData can still return a selection that
 * the stored data does not hold.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.workmobile.WMSyncManager;

public final class DropdownModel extends MultiItemComponentModel {
    public static final int ID = 3;

    String selectedValue = null;

    public DropdownModel(ComponentDefinition documentDefinition) {
        super(documentDefinition, true);
        this.TYPE_ID = ID;
        if (!WMSyncManager.isSyncing()) {
            clearValue();
        }        

    }

    protected void clearValue(){
        super.clearValue();
        selectedValue = null;
    }
    
    /**
     * A null selection reaches setData as the empty string, while selectedValue keeps the null.
     */
    public void setSelectedVal(String val){
        selectedValue = val;
        setData(val == null ? "":val);
    }
    
    public void setSelectedValue(String val, int selectedIndex){
        selectedValue = val;
        setData(val == null ? "":val);
        setSelectedIndex(selectedIndex);
    }
    
    public String getData(){
      String retVal = super.getData();
      // Falls back to the remembered selection only when the base data reads as empty.
      if (retVal.length() == 0){
          if (selectedValue != null){
              retVal = selectedValue;
          }
      }
        
      return retVal;
    }
}
