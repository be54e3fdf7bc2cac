/*
 * Chains dropdowns so each child's items are filtered by the values chosen above it. initLinks
 * registers a dropdown as child of every other one with the same MUID whose caption matches its
 * parent caption, and initRoot then fills a root and pushes its value down. childNotifier observes
 * the model itself and reruns refreshLinkedChildren on each change, sending the ancestors' values
 * plus this value to every child. A child whose received values differ reloads its items from the
 * form's data source and passes the longer vector on. valuesPopulated marks the item list as
 * current, so a reload happens only after it is reset.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.MissingResourceException;
import uk.co.dralaza.mobile.ui.Observable;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;

public final class LinkedDropdownModel extends MultiItemComponentModel implements MediaConsumerComponent
{
    public static final int ID = 15;
    public static boolean loadingResources = false;

    /**
     * Dropdowns that receive this one's filter values.
     */
    private Vector linkedChildren = new Vector(1);
    /**
     * Values received from the parent chain, outermost ancestor first; empty for a root.
     */
    private Vector linkedData = new Vector(1);
    private boolean valuesPopulated = false;
    private String fieldName, parentFieldName, muid;

    /**
     * Both update paths refresh the children; any Throwable is logged so a failure never reaches
     * the code that notified the observer.
     */
    private final uk.co.dralaza.mobile.ui.Observer childNotifier = new uk.co.dralaza.mobile.ui.Observer()
    {
        public void update(Observable originator, Object newData)
        {
            try
            {
                refreshLinkedChildren();
            }
            catch (Throwable th)
            {
                Application.log(900, "EXE IN LDD : " + th.getMessage());
            }
        }

        public void updateLite(Observable originator, Object newData)
        {
            update(originator, newData);
        }
    };

    public LinkedDropdownModel(ComponentDefinition  aDefinition)
    {
        super(aDefinition, false);
        TYPE_ID = ID;
        // The MUID names both the data source and the group of dropdowns that can link to one
        // another.
        muid = aDefinition.getString("MUID"); //obtain MUID
        
        if (!WMSyncManager.isSyncing())
        {
            fieldName = aDefinition.getString("Field");
            parentFieldName = aDefinition.getString("ParentCaption");
            add(childNotifier);
            clearValue();
        }
    }

    /**
     * Example: a root with data "UK" sends ["UK"]; its child, holding ["UK"] with data "London",
     * sends ["UK", "London"]. A null value is left off the end.
     */
    private final Vector getLinkedDropdownObservableData()
    {
        Vector returnData = new Vector(0);
        if (this.getParentFieldName().length() > 0)
        {
            for (int i = 0; i < linkedData.size(); i++)
            {
                returnData.addElement(linkedData.elementAt(i));
            }
        }
        if (getData() != null)
        {
            returnData.addElement(getData());
        }
        return returnData;
    }

    private final void onLinkedParentDataChanged(Vector newValues)
    {
        if(newValues.toString().compareTo("[#Calc!]")==0) {
            return;
        }
        
        // Uses Vector equality, so only a different parent vector forces a reload. Either way the
        // values go further down, keeping grandchildren in step, and a failed reload is logged
        // without stopping that.
        if (!newValues.equals(linkedData))
        {
            linkedData = newValues;
            valuesPopulated = false;
            try
            {
                populateValues();
            } catch (Throwable th) {
                Application.log(900, "Linked dropdown " + getId() + " could not be filled: " + th.getMessage(), th);
            }
            refreshLinkedChildren();
        } else {
            refreshLinkedChildren();
        }
    }

    public void checkValid(){
         super.alignSelectedIndexToObservableData();  
    }
    
    /**
     * Dropping linkedData too means the next populateValues finds no parent values and makes no
     * query for a non-root dropdown.
     */
    public void clearItems()
    {
        super.clearItems();
        valuesPopulated = false;
        linkedData = new Vector(1);
    }

    /**
     * Marks the items stale before the inherited clearing, so the next populateValues reloads
     * them.
     */
    @Override
    protected void clearValue()
    {
        valuesPopulated = false;
        super.clearValue();
    }

    public final String getMuid()
    {
        return muid;
    }

    @Override
    protected void fireValueChanged(ObservableComponent.ValueChangedArgs data)
    {
        super.fireValueChanged(data);
    }

    public final void initLinks(Vector allLinkedDropDowns)
    {
        if (this.getParentFieldName().length() > 0)
        {
            for (int i = 0; i < allLinkedDropDowns.size(); i++)
            {
                LinkedDropdownModel lDD = (LinkedDropdownModel)allLinkedDropDowns.elementAt(i);
                // lDD != this keeps a dropdown off its own child list, since with itself as a
                // child refreshLinkedChildren would call back into itself without end. The
                // contains check makes repeated calls add nothing twice.
                if ((muid.equals(lDD.muid)) && (parentFieldName.trim().equals(lDD.getUndecoratedCaption().trim())) && !lDD.linkedChildren.contains(this) && lDD != this)
                {
                    lDD.linkedChildren.addElement(this);
                }
            }
        }
    }

    /**
     * initLinks has to have run on every dropdown first, because the push down reaches only
     * children already registered.
     */
    public final void initRoot()
    {
        if (this.isRoot())
        {
            this.populateValues();
            this.refreshLinkedChildren();
        }
        else
        {
            throw new IllegalStateException("This should only be called for root element DLDDs");
        }
    }

    public boolean isRoot()
    {
        // A null parentFieldName, as left by a sync, counts as non-root.
        return "".equals(parentFieldName);
    }

    public void setMuid(String muid)
    {
        this.muid = muid;
    }

    public void setRequired(boolean required)
    {
        boolean oldValue = this.isRequired();
        super.setRequired(required);
        // Being required changes whether populateValues prepends a blank, so the list is rebuilt
        // only on an actual change.
        if (required != oldValue)
        {
            // Force the components contents to be reset.
            valuesPopulated = false;
            this.populateValues();

            if (required)
            {    
                int currentDataLength = this.data != null ? this.data.toString().length() : 0;

                // On becoming required with nothing chosen and the selection at most 1, the first
                // item is selected and stored as the value; if a blank was prepended, that item is
                // the empty string.
                if (getSelectedIndex() <= 1 &&
                   currentDataLength == 0)
                {
                    this.setSelectedIndex(0);
                    this.setData(getItem(0));
                }
            }
       }
    }

    @Override
    protected void updateItems(final String[] newItems)
    {
        super.updateItems(newItems);
    }

    protected final String getFieldName()
    {
        return fieldName;
    }
    
    protected final String getParentFieldName()
    {
        return parentFieldName;
    }

    protected final void refreshLinkedChildren()
    {
        this.valueChanged = false;
        Vector filteredData = this.getLinkedDropdownObservableData();

        if (filteredData != null)
        {
            for (int i = 0; i < linkedChildren.size(); i++)
            {
                ((LinkedDropdownModel)linkedChildren.elementAt(i)).onLinkedParentDataChanged(filteredData);
            }
        }
    }

    /**
     * Loads at most once until valuesPopulated is reset.
     */
    protected final void populateValues()
    {
        if (valuesPopulated)
        {
            return;
        }

        String[] params = null;
        
        // Build params array for filtering
        if (this.isRoot())
        {
            // A root queries with no filter values.
            params = new String[0];
        }
        else
        {
            // Not root ...
            if (linkedData != null && linkedData.size() > 0 && !linkedData.elementAt(0).equals(""))
            {
                // Parent values are used only when the first one is non-empty: linkedData ["UK",
                // "London"] becomes params ["UK", "London"] for getValues(fieldName, params).
                // Otherwise params stays null and no query is made.
                params = new String[linkedData.size()];
                linkedData.copyInto(params);
            }
            else
            {
                // No usable parent data: reset the linked data
                if (linkedData != null && linkedData.size() <= 1)
                {
                    // Only a vector of at most one element is discarded; a longer one whose first
                    // entry is blank is kept.
                    linkedData = new Vector(0);
                }
            }
        }

        String[] newValues = null;
        
        if(params != null) {
                        
            try
            {   
                // A missing data source ends in an ApplicationException, while an
                // IllegalArgumentException is only logged and leaves newValues null, which becomes
                // an empty list below.
                newValues = getForm().getDataSource(getMuid()).getValues(getFieldName(), params);
            }
            catch (MissingResourceException e)
            {
                throw new ApplicationException("Missing data source \"" + muid + "\".");
            }
            catch (IllegalArgumentException e)
            {
                Application.log(1000, "Incorrect filter parameters for LinkedDropdown: " + e.getMessage());                
            }
        }

        if (newValues == null)
        {
            newValues = new String[0];
        }

        // A blank first entry is added when there is no default, or when the default is empty and
        // the component is required: ["A", "B"] with no default becomes ["", "A", "B"].
        if (this.getDefaultValue() == null || (this.getDefaultValue().toString().length() == 0 && this.isRequired()))
        {
            // Prepend a blank item
            String[] temp = new String[newValues.length + 1];
            temp[0] = "";
            System.arraycopy(newValues, 0, temp, 1, newValues.length);
            newValues = temp;
        }

        updateItems(newValues);
        // Set even after a failed query, so the list stays as it is until something resets the
        // flag.
        valuesPopulated = true;

        // Reached only when nothing was found and no blank was prepended, so the list has no items
        // at all.
        if (newValues.length == 0) 
        {
            super.notifyItemListListeners();
        }        
    }
}
