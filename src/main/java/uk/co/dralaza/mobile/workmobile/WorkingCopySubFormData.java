/*
 * Holds the working copy of the subform records that belong to one top-level form. One shared
 * lookup maps record ids to records across all subforms. A per-field ComponentData keeps the
 * ordered records of one subform field, along with its subform definition, filter settings and
 * paging helper. ComponentData entries are created lazily the first time a field id is asked for,
 * and adding or removing records through them keeps the shared lookup in step. The constructor
 * fills the entries from the ownership data, taking records from the given lookup by id.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.dataaccess.MissingResourceException;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.InlineSubFormPagingHelper;
import uk.co.dralaza.mobile.utils.Collections;

public final class WorkingCopySubFormData
{
    private final Form topLevelForm;
    /**
     * Maps Integer record ids to {@code FormDetailsDataObject} instances.
     */
    private final Hashtable allSubFormsLookup;
    /**
     * Maps Integer component ids to ComponentData instances.
     */
    private final Hashtable componentLookup;

    /**
     * @param data may be null if there are no subform record owning fields in the top level form.
     * @param allSubFormsLookup the lookup containing {@code FormDetailsDataObject} instances to use.
     * If no exist pass an empty Hashtable. Must not be null.
     */
    public WorkingCopySubFormData(final Form topLevelForm,
        final SubformOwnershipData data, final Hashtable allSubFormsLookup)
    {
        this.topLevelForm = topLevelForm;
        this.allSubFormsLookup = allSubFormsLookup;
        componentLookup = new Hashtable();
        // With null ownership data no ComponentData is created and the lookup is kept as passed.
        if(data != null)
        {
            for(final Enumeration subFormOwningFields = data.getSubformRecordOwningFieldIds();
                subFormOwningFields.hasMoreElements();)
            {
                final int recordOwningFieldId = ((Integer)subFormOwningFields.nextElement()).intValue();
                // Throws IllegalArgumentException, stopping construction, if an owning field id is
                // not a subform component of the top-level form.
                final ComponentData subFormsData = getComponentSubFormsData(recordOwningFieldId);
                for(final Enumeration recordIds = data.getSubformRecordIdsForField(recordOwningFieldId);
                    recordIds.hasMoreElements();)
                {
                    final Integer recordKey = ((Integer)recordIds.nextElement());
                    final FormDetailsDataObject subFormRecord = (FormDetailsDataObject)allSubFormsLookup.get(recordKey);
                    // An id missing from the lookup is logged and skipped, so the field simply
                    // holds fewer records.
                    if(subFormRecord != null)
                    {
                        subFormsData.addRecord(subFormRecord);
                    }
                    else
                    {
                        Application.log(900, "Failed to locate subform record working copy: " + recordKey);
                    }
                }
            }
        }
    }
    
    /**
     * Starts with no ownership data and an empty lookup.
     */
    static WorkingCopySubFormData createForForm(final Form topLevelForm)
    {
        return new WorkingCopySubFormData(topLevelForm, null, new Hashtable());
    }
    
    /**
     * These are the keys of the shared lookup: ids of records for every field, plus any passed in
     * that no field claimed.
     */
    public Enumeration allSubFormRecordIds()
    {
        return allSubFormsLookup.keys();
    }
    
    public Enumeration allSubFormRecords()
    {
        return allSubFormsLookup.elements();
    }
    
    public int getAllSubFormRecordsCount()
    {
        return allSubFormsLookup.size();
    }

    /**
     * Returns the cached entry for the field, or creates and caches one. A field missing from the
     * form, or one that is not a subform component, raises IllegalArgumentException, so nothing is
     * cached for it.
     */
    public ComponentData getComponentSubFormsData(final int componentId)
    {
        final Integer componentIdKey = new Integer(componentId);
        ComponentData subFormsData = (ComponentData)componentLookup.get(componentIdKey);
        if(subFormsData == null)
        {
            final ComponentModel component = topLevelForm.getComponentByID(componentId);
            if(component != null &&
               component instanceof SubformComponentModel)
            {
                subFormsData = new ComponentData((SubformComponentModel)component);
                componentLookup.put(componentIdKey, subFormsData);
            }
            else
            {
                if(component != null)
                {
                    throw new IllegalArgumentException("Component ".concat(String.valueOf(componentId)).concat(" is not a sub form component. Type: ").concat(component.getClass().getName()));
                }
                throw new IllegalArgumentException("Component ".concat(String.valueOf(componentId)).concat(" is not a part of form ").concat(String.valueOf(topLevelForm.getId())).concat("."));
            }
        }
        return subFormsData;
    }
    
    public FormDetailsDataObject getRecordById(final int id)
    {
        return (FormDetailsDataObject)allSubFormsLookup.get(new Integer(id));
    }
    
    /**
     * @return keys are Integer objects whose value is the id of the component which owns the sub form. Never null.
     */
    public Enumeration recordOwningFieldIds()
    {
        return componentLookup.keys();
    }
    
    public class ComponentData
    {
        /**
         * Returned by getSubForm(). Null if the sub form definition could not be found.
         */
        private final Form form;
        /**
         * @see #getComponent()
         */
        private final SubformComponentModel component;
        /**
         * Ordered records of this field; the order comes from insertion or from sortRecords.
         */
        private final Vector subFormRecords = new Vector();
        /**
         * Might be null. In which case, there should be no filter settings.
         * @see #getSavedFilterSettings()
         */
        private PersistenceLookup filterSettings = new PersistenceLookup();
        /**
         * Starts as an empty PersistenceLookup; setSavedFilterSettings can replace it, including
         * with null.
         */
        private InlineSubFormPagingHelper inlineSubformPagingHelper;

        /**
         * A missing subform definition is logged and leaves form null rather than failing.
         */
        private ComponentData(final SubformComponentModel component)
        {
            this.component = component;
            Form subForm;
            try
            {
                subForm = topLevelForm.getSubform(component.getSubformId());
            }
            catch(final MissingResourceException e)
            {
                Application.log(900, "Can't find sub form definition. Component: ".concat(String.valueOf(component.getId()))
                    .concat(" Sub form id: ").concat(String.valueOf(component.getSubformId())), e);
                subForm = null;
            }
            form = subForm;
        }
        
        /**
         * The record is added to this field's list only if it is not already there, but the shared
         * lookup is always written, replacing any record stored under the same id.
         */
        public void addRecord(final FormDetailsDataObject record)
        {
            if(!subFormRecords.contains(record))
            {
                subFormRecords.addElement(record);
            }
            allSubFormsLookup.put(new Integer(record.getId()), record);
        }
        
        public SubformComponentModel getComponent()
        {
            return component;
        }

        public InlineSubFormPagingHelper getInlineSubFormPagingHelper()
        {
            return inlineSubformPagingHelper;
        }

        public Form getParentForm()
        {
            return topLevelForm;
        }

        /**
         * Searches the shared lookup, so it can return a record owned by another field.
         */
        public FormDetailsDataObject getRecordById(final int id)
        {
            return (FormDetailsDataObject)allSubFormsLookup.get(new Integer(id));
        }
        
        /**
         * The index is into this field's ordered list, which sortRecords may reorder.
         */
        public FormDetailsDataObject getRecordByIndex(final int index)
        {
            return (FormDetailsDataObject)subFormRecords.elementAt(index);
        }
        
        /**
         * Might be null. In which case, there should be no filter settings.
         */
        public PersistenceLookup getSavedFilterSettings()
        {
            return filterSettings;
        }
        
        /**
         * Marks the definition as a subform on every call before returning it; returns null when
         * the definition was not found.
         */
        public Form getSubForm()
        {
            if(form != null)
            {
                form.setSubForm(true);
            }
            return form;
        }

        public int getSubFormRecordCount()
        {
            return subFormRecords.size();
        }

        /**
         * The shared lookup entry is removed only when the record was in this field's list.
         */
        public void removeRecord(final FormDetailsDataObject record)
        {
            if(subFormRecords.removeElement(record))
            {
                allSubFormsLookup.remove(record.getId());
            }
        }
        
        /**
         * Each id is used as a key of the shared lookup, so Integer ids are expected; an id with
         * no record is ignored.
         */
        public void removeRecordsById(final Enumeration ids)
        {
            while(ids.hasMoreElements())
            {
                final Object id = ids.nextElement();
                final Object oldRecord = allSubFormsLookup.remove(id);
                if(oldRecord != null)
                {
                    subFormRecords.removeElement(oldRecord);
                }
            }
        }

        public void setInlineSubFormPagingHelper(final InlineSubFormPagingHelper inlineSubformPagingHelper)
        {
            this.inlineSubformPagingHelper = inlineSubformPagingHelper;
        }
        
        public void setSavedFilterSettings(final PersistenceLookup filterSettings)
        {
            this.filterSettings = filterSettings;
        }
        
        /**
         * Sorts the records with autosaved records first, then by the lower-cased sort string of each record.
         */
        public void sortRecords()
        {
            // Sort keys are computed once per record before sorting, so getSortString is not
            // called on every comparison.
            final Hashtable sortKeys = new Hashtable();
            for(final Enumeration subFormRecords = subFormRecords(); subFormRecords.hasMoreElements();)
            {
                final FormDetailsDataObject record = (FormDetailsDataObject)subFormRecords.nextElement();
                sortKeys.put(record, getComponent().getSortString(getSubForm(), record.getComponentValuesLookup()).toLowerCase());
            }
            
            // For example, two records with sort strings "Beta" and "alpha", neither autosaved,
            // sort as alpha then Beta because the keys are lower-cased; an autosaved record goes
            // before both.
            Collections.insertionSort(subFormRecords, new Collections.Comparator()
            {
                public int compare(final Object record1, final Object record2)
                {
                    final FormDetailsDataObject record1Object = ((FormDetailsDataObject)record1);
                    final FormDetailsDataObject record2Object = ((FormDetailsDataObject)record2);
                    if(record1Object.isAutosave() != record2Object.isAutosave())
                    {
                        return record1Object.isAutosave() ? -1 : 1;
                    }
                    else
                    {
                        return ((String)sortKeys.get(record1)).compareTo((String)sortKeys.get(record2));
                    }
                }
            });
        }
        
        public Enumeration subFormRecords()
        {
            return subFormRecords.elements();
        }
        
        /**
         * Returns the live list, not a copy; changes made through it do not touch the shared
         * lookup.
         */
        public Vector subFormRecordsAsVector()
        {
            return subFormRecords;
        }

        /**
         * Replaces the record having the same id with the given record.
         */
        public void updateRecord(final FormDetailsDataObject record)
        {
            // The record currently stored under this id is taken out of this list before the new
            // one is added, so no stale copy stays. The new record is appended to the end and also
            // replaces the old one in the shared lookup.
            subFormRecords.removeElement(getRecordById(record.getId()));
            addRecord(record);
        }
    }
}
