package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.MissingResourceException;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.Observable;
import uk.co.dralaza.mobile.ui.Observer;
import uk.co.dralaza.mobile.workmobile.FormDetailsDataObject;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.WorkingCopySubFormData;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Number;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

/**
 * Abstract super class for the form controller of both inline and non-inline sub forms. Exposes of the form 
 * model to the form object that actually instantiates the specific classes.
 */
public abstract class SubformComponentModel extends DataComponentModel implements ComponentWithHiddenProperty {
    /**
     * Whilst we load drafts this is true which causes us to flag up all the sub forms as needing 
     * revalidation.
     */
    static public boolean buildingFromDrafts = false;
    
    /**
     * The block updates flag is intended to stop circular updates on subform components, it is checked by the
     * parent form observers before they react to any change.
     */
    static public boolean blockUpdates = false;
    /**
     * This can be used to determine whether any sub form is in the middle of updating itself, if it is in the 
     * middle of updating then the updating variable will be true.
     */
    static private boolean updatingSubforms = false;
    
    // FormDetailsDataObject objects of the sub form records that have parent form observers.
    static private Vector fddos = new Vector();
    
    // Every sub form component that has been created.
    static private Vector subformComponents = new Vector();
    
    /**
     * The working copy data supplying the sub form records, if any.
     */
    protected WorkingCopySubFormData.ComponentData workingCopyData;
    
    /**
     * This controls whether this form element should update sub forms data/summary and notify dependents of the new data.
     */
    static private boolean needToUpdateSubformsData;
    
    // Observation
    private final Vector subformsParentFormObservers = new Vector();
    /**
     * Maps an Integer record id to that record's evaluation data, keyed by formula id.
     */
    private Hashtable subformsData = new Hashtable();
    
    /**
     * Controls whether or not we prevent user editing changes.
     */
    private boolean mobileUserEditable = true;
    
    /**
     * When alterations are made to sub forms this flag is set so that the cached sub form data is
     * updated the next time it is needed.
     */
    protected boolean cacheNeedsUpdating = true;
    
    /**
     * Whether the sub form data needs to be revalidated upon loading.
     */
    private boolean subformNeedsRevalidating = false;
    
    /**
     * When true the next update only recreates the parent form observers instead of re-evaluating
     * every sub form record.
     */
   private boolean nextUpdateLite=false;
   
   // used to stop multiple updates from lining up on some edge cases.
   public boolean reEntrantBlock=false;
   
   /**
     * The id of the sub form definition used by this component.
     */
    private int subformId;
    
    /*
     *  An int array of ids for discerning names/summary for each record stored in a sub
     *  form, elements in the array that correspond to fields that merit inclusion in the
     *  summary are set to >= 0. All other elements are set to -1.
     */
    private int[] summaryFieldIDs;
    
    // The lazily loaded sub form.
    protected Form subform;
    
    // Constructor
    public SubformComponentModel( ComponentDefinition definition ) {
        super(definition);
        // Reset the updating flag
        setUpdatingSubforms(false);
	subformId=definition.getInt("Form");
        subformId = definition.getInt("Form");
        
         // Gather the IDs to be used to discern names for records stored in this sub form.
        summaryFieldIDs = definition.getIntArray("SummaryFieldIDs");   
     
        //  Get the corresponding rights in here.
	setMobileUserEditable(!definition.getBoolean("ReadOnly"));
	
	 // If the form isn't already in the collection, then add it.
        if ( !subformComponents.contains(this) ) {
            // The static list holds every instance constructed, until it is replaced or cleared
            // through the static accessors.
            subformComponents.addElement(this);          
        }
        
        // Reset the revalidating flag
        subformNeedsRevalidating = false;
        
        // Make sure that analysis of drafts causes the flag to be set.
        if( buildingFromDrafts ){
            // Sub forms built while drafts load are flagged for revalidation.
            setSubformNeedsRevalidating(true);
        }
    }
    
    /**
     * Each observer is unhooked from the parent components it watches before the list is emptied.
     * Otherwise dropped observers would keep reacting to parent changes for stale records.
     */
    private void clearSubformsParentFormObservers() {
        // Unhook the listeners
        Enumeration ePFO = subformsParentFormObservers.elements();
        while (ePFO.hasMoreElements()) {
            ((ParentFormObserver)ePFO.nextElement()).clearDependencies();
        }
        subformsParentFormObservers.removeAllElements();
    
    }
    
    /**
     *  Dependencies
     *  
     *  We need to keep hold of the parent form observers so that we can remove them from the observed components
     *  when necessary, we do this by storing them in a list and making sure that they unhook themselves from dependent
     *  components when the new set of observers is created for our controlled sub form.
     *
     */
    
    private ParentFormObserver createParentFormObserver(Form subform, FormDetailsDataObject fddo) {        
        //  Create a vector to hold a list of referenced component names.
        Vector referencedComponentNames = new Vector();        
        
         // Get an enumeration of the components in this sub form.
        Enumeration subComponents = subform.components();        
        
        // Iterate across components
        while ( subComponents.hasMoreElements() ) {
            // Get the component against which we're iterating.
            Object subformComponent = subComponents.nextElement();                 
            
            // If it's an expression component then find out what it's referencing
            if ( subformComponent instanceof ExpressionComponentModel ) {
                // Cast the component to an Expression component
                ExpressionComponentModel etpm = (ExpressionComponentModel)subformComponent;            
                
                // If the expression component is using an expression...
                if ( etpm.isUsingExpression() ) {
                    // Get a list of the unique names referenced in the expression.
                    Enumeration parentComponents = etpm.getExpression().getReferencedParentComponentNames().elements();                    
                    
                     // Iterate across the names.
                    while ( parentComponents.hasMoreElements() ) {
                        // Get the name...
                        Text name = (Text)parentComponents.nextElement();
                        
                         // If it's not already in the vector, add it.
                        if ( !referencedComponentNames.contains(name.getValue()) ) {
                            // Names are de-duplicated so the observer registers once per parent
                            // component and reacts once per change.
                            referencedComponentNames.addElement(name.getValue());
                        }
                    } 
                }
            }
        }
        
        // Defer creation of the return value
        ParentFormObserver subformParentFormObserver = null;
        
        // If there were any parent components referenced..
        if ( referencedComponentNames.size() > 0 ) {
            // Create a new parent form observer
            subformParentFormObserver = new ParentFormObserver();
            //  Remember the fddo
            subformParentFormObserver.subform = subform;
            subformParentFormObserver.fddo = fddo;            
            
            // Add this fddo into the collective store.
            if ( !fddos.contains(fddo) ) {
                // This static list is shared by all instances and de-duplicated with contains; no
                // entries are removed here.
                fddos.addElement(fddo);
            }
        
            
            // Get the parent form and the components referenced on it
            Form parentForm = getForm();            
            Enumeration names = referencedComponentNames.elements();            
            
            // Iterate across the parent form components and hook listeners up
            while ( names.hasMoreElements()) {
                String componentName = (String)names.nextElement();
                ComponentModel parentComponent = parentForm.getComponentByName(componentName, parentForm.isUniqueNameFormulas());
                
                // If it's observable then hook them up
                if ( parentComponent instanceof ObservableComponent ) {
                    ObservableComponent observedComponent = (ObservableComponent)parentComponent;
                    observedComponent.add(subformParentFormObserver);
                    subformParentFormObserver.observedComponents.addElement(observedComponent);
                } else {
                    // A name that resolves to nothing also lands here, because instanceof is false
                    // for null.
                    Application.log(900, "SubForm.ParentFormObserver couldn't locate observable component \"" + componentName + "\" on parent form.", null);
                }
            }
            
        }
        
        // Set even when no observer is created.
        cacheNeedsUpdating = true;        
        return subformParentFormObserver;
    }
    
    // getters & setters
    
     /**
     * Collection of FormDetailsDataObject objects of the sub form records that have parent form observers.
     */
    public static Vector getFddos() {
        // Returns the shared static list itself.
        return fddos;
    }

    
    
    /**
     *  Collection of every sub form component that has been created.
     */
    public static Vector getSubformComponents( ) {
        return subformComponents;
    }
    
    /**
     * Whether sub forms should update their data/summary and notify dependents of the new data.
     */
    static public boolean getUpdateSubformsData() {
        return needToUpdateSubformsData;
    }
   
     
    /**
     * Can be used to determine whether any sub form on the application is currently updating if the flag is true
     * then one is.
     */
    static public boolean getUpdatingSubforms() {
        return updatingSubforms;
    }
    
     
    /**
     *  Collection of FormDetailsDataObject objects of the sub form records that have parent form observers.
     */
    static public void setfddos( Vector fddosVector ) {
        // Replaces the shared static list for every instance.
        fddos = fddosVector;
    }
    
     /**
     *  Collection of every sub form component that has been created.
     * @param names
     */
    public static void setSubformComponents( Vector names ) {
        subformComponents = names;
    }
    
     /**
     * This controls whether this form element should update sub forms data/summary and notify dependents of the new data.
     * @param newUpdateSubformsData 
     */    
    public static void setUpdateSubformsData( boolean newUpdateSubformsData ) {
        needToUpdateSubformsData = newUpdateSubformsData;
    }
    
     /**
     * Can be used to determine whether any sub form on the application is currently updating if the flag is true
     * then one is.
     * @param newUpdatingSubforms
     */
    public static void setUpdatingSubforms( boolean newUpdatingSubforms ) {
        updatingSubforms = newUpdatingSubforms ;
    }
    
    /**
     *  Adds a copy of the form's evaluation data for the given sub form record.
     */
    public void addSubformRecord( FormDetailsDataObject fddo, Form formForData ) {
        
        if ( subformsData != null ) {
                    // Update the record based on the new data states.
                    Hashtable componentValuesLookup = formForData.getEvaluationLookup();
                    Hashtable evaluationData = new Hashtable(componentValuesLookup.size());
                    
                    // Iterate through
                    Enumeration keys = componentValuesLookup.keys();
                    while( keys.hasMoreElements() ){
                        Object key = keys.nextElement();
                        Object value = componentValuesLookup.get(key);
                        evaluationData.put(key,value);
                    }
                    
                    // Store the data
                    subformsData.put( new Integer(fddo.getId()), evaluationData);
        }
    }
    
    /**
     * Clears the sub forms data.
     */
    public final void clearSubformsData() {
        // Reset the static reference before exiting.
        ExpressionComponentModel.setCurrentlyUpdatingFDDO(null);
        
	// Empty the resulting model data.	
        workingCopyData = null;
	
	// Reset the observers.
	subformsData.clear();
        // Working copy data is now null, so getSubFormsCount falls back to the observable data.
        clearSubformsParentFormObservers();
        
        // Indicate that the results need updating.
        cacheNeedsUpdating = true;                
    }
    
    /**
     * Sets the observable data to be zero so that when someone else tries to access the number of items in the subform we can return
     * 0; 
     */
    @Override
    protected void clearValue( ) {
        // Zero, so the count falls back to 0 when there is no working copy data.
        storeData(new Number(0D));
	cacheNeedsUpdating = true;
    }
    
    
    /**
     * Whether the cached sub form data needs to be updated.
     */
    public boolean getCacheNeedsUpdating( ) {
        return cacheNeedsUpdating;
    }
    
    /**
     * Grab the number of sub form records as a string
     */
    @Override
    public String getData() {
        // Reading the data can also write the observable count as a side effect of
        // getSubFormsCount.
        return Integer.toString(getSubFormsCount());
    }
    
    
    /**
     * When true the next update only recreates the parent form observers instead of re-evaluating
     * every sub form record.
     */
    public boolean getNextUpdateLite(){
        return nextUpdateLite;
    }
    
    /**
     * The underlying data type returned by this model this should be handled for all processing.
     */
    @Override
    final public Class getReturnedDataType() {
        return Number.class; 
    }
    
     /**
     * The underlying data type returned by this model this should be handled for all processing.
     */
    @Override
    final public String getReturnedDataTypeString() {
        return "number"; 
    }
     
    
    /**
     * Used to obtain the sort string to use for sub form records sort operations.
     * The sort string returned will be created using the summaryFieldsIDs property and the data will
     * come from the provided hashtable.
     * @param subform
     * @param componentValues
     */
    public final String getSortString( Form subform, Hashtable componentValues ) {
        // Create a string buffer to hold the sort string
        StringBuffer sortString = new StringBuffer();
        
        
        // Resolve the summary Fields IDs into the final summary...
        int[] summaryFieldIDs = getSummaryFieldIDs();
        int i;
        for ( i = 0; i < summaryFieldIDs.length; i++ ) {
            // If the current summary field doesn't have an ID, continue to the next one.
            if ( summaryFieldIDs[i] >= 0 ) {
                // Get the model for the component in question - use it to format the value accordingly.
                ObservableComponent component = (DataComponentModel)subform.getComponentByID(Integer.toString(summaryFieldIDs[i]));
                
                // The stored text value of the component.
                String textFormValueForComponent = (String)componentValues.get(Integer.toString(summaryFieldIDs[i]));
                
                 // Add the value to the summary.
                if ( component instanceof CheckboxModel ) {
                    // If the page data value is "true" then we should output "Yes".
                    String rawValue = Application.getText(
                        textFormValueForComponent.equals("true")
                        ?"COMMON_YES"
                        :"COMMON_NO"
                    );
                    
                    // Add the value to the summary string.
                    sortString.append(rawValue);                
                }else if(component==null){
                    // Catch non-existent components
                    sortString.append(Application.getText("COMMON_SUBFORM_SUMMARY_MISSING"));
                    // A summary ID missing from the sub form shows a placeholder text and is
                    // logged, and sorting still proceeds.
                    Application.log(900, "Sub form "+getId()+" is using missing field as a summary field: "+summaryFieldIDs[i], null);
                }else if( component.getReturnedDataTypeString().compareTo("number") == 0 ){
                    // Prepend the number with leading zeros so that it sorts correctly.
                    String paddedNumber = NumericComponentUtils.getZeroPaddedNumber(textFormValueForComponent);                    
                    // Numbers are zero padded so they sort as text in numeric order. Unpadded,
                    // "10" sorts before "9".
                    sortString.append( paddedNumber );
                } else {
                    // Add the value to the summary string.
                  sortString.append(textFormValueForComponent);
                }
                
                 // If there are more fields to come, append a " - " if appropriate.
                boolean devNull = true;
                // Only a later ID of exactly -1 counts as an unused slot, so unused slots must
                // hold -1. Example: IDs {5, -1, 7, -1} with values A and B give "A - B".
                for ( int j = i+1; j < summaryFieldIDs.length; j++ ) {
                    if ( summaryFieldIDs[j] != -1 ) {
                        devNull = false;
                    }
                }
                
                if ( !devNull ) {
                    sortString.append(" - ");
                }                
            }
        }
        
        return sortString.toString();
    }
    
     /**
     * Get the number of records that this sub form currently has for this 
     * model, should be used by the observers to see if they have the correct union and trigger 
     * updates if they need to do so from the observeable model.
     */
    public final int getSubFormsCount( ) {
        
        // Prioritise the data in the working copy data.
            if ( workingCopyData != null ) {
                // Force the observable data to match the working copy record count.
                int observableDataCount = 0;
				// Empty or non-numeric observable data counts as 0. With any working copy records,
				// the store below then runs.
				if ( getObservableData().toString().length() > 0 ) {
					try {
						observableDataCount = (int)((Number)getObservableData()).getValue();
					} catch (Exception e) {
						
					}
				}
                
                // Writes only when the counts differ. The working copy count is always what is
                // returned.
                if( workingCopyData.getSubFormRecordCount() != observableDataCount ) {
                    
					Number dataValue = new Number( workingCopyData.getSubFormRecordCount() );
                    storeData( dataValue );
                }
                return workingCopyData.getSubFormRecordCount();
            }
        
	// For these two subclasses the observable data may be a Number or text. Comma-free text is
	// parsed as an integer. Otherwise the commas are counted: "1,2,3" gives 2, and empty or
	// unparsable comma-free text gives 0.
	if ( this instanceof ClassicSubformModel || this instanceof InlineSubformModel ) {
		if ( getObservableData() instanceof Number ) {
			return (int)((Number)getObservableData()).getValue();
		}
		
		// Grab the value as a string first
		String unparsed = getObservableData().toString();
		
		// A plain number without commas is parsed directly
		if ( unparsed.length() > 0 && unparsed.indexOf(",") == -1 ) {
			try  {
				return Integer.valueOf( Integer.parseInt( unparsed.trim() ) );
			} catch( Exception e ) {				
				// Handled below
			}
		}
		
		int count = 0;
	
		// Now look at the string and parse out the number of commas
		for( int i = 0; i < unparsed.length(); i++ ) {
			if ( unparsed.charAt(i) == ',' ) {
				count++;
			}
		}
		
		return count;
	}
        
        
        
	// Other subclasses must hold a Number here, or the cast throws.
	return (int)((Number)getObservableData()).getValue();
    }
    
    /**
     * Retrieve the evaluation data of every sub form record for the given formula id.
     */
    public final Vector getSubFormsEvaluationData( String formulaeId ) {
        // Create a new vector to hold the evaluation data.
	Vector evaluationData = new Vector( subformsData.size() );
	
	// If the formulaeId is defined...
	if ( formulaeId != null ) {
            // Get the enumeration of subform data values.
            Enumeration eData = subformsData.elements();
            
            // Iterate across them.
            while ( eData.hasMoreElements() ) {
                // Get the current fddo evaluation data hashtable.
                Hashtable fddoHashtable = (Hashtable)eData.nextElement();
                
                // Look at the expressionFormulae.
                DataType evaluationDataItem = (DataType)fddoHashtable.get(formulaeId);
                
                // If the item exists, add it to the final evaluationData vector
                if ( evaluationDataItem != null ) {
                    evaluationData.addElement(evaluationDataItem);
                }
            }
        }
	
	// Return the collection of evaluation data.
	return evaluationData;
    }
    
     /**
     * The id of the sub form definition used by this component.
     * @return 
     */
    public final int getSubformId() {
	return subformId;
    }
    
    /**
     * Whether the sub form data needs to be revalidated upon loading.
     */
    public boolean getSubformNeedsRevalidating() {
        return subformNeedsRevalidating;
    }
    
     /**
     * Returns a copy of the evaluation data of each sub form record, keyed by the record id.
     */
    public Hashtable getSubformsData(){
        // This returns the live field, not a copy. updateSubFormsData replaces the field, so a
        // reference held by a caller can go stale.
        return subformsData;
    }
    
     /**
     * Retrieves the fields currently defined as the summary fields for this component.
     */
    public final int[] getSummaryFieldIDs() {
        return summaryFieldIDs;
    }
    
    
    /**
     * Creates a summary string
     */
    public final String getSummaryString(Form subform, Hashtable componentValues) {
        // Create a string buffer to hold the summary
        StringBuffer summaryString = new StringBuffer();
        
        // Resolve the summary Fields IDs into the final summary...
        int[] summaryFieldIDs = getSummaryFieldIDs();
        int i;
        int j;
        for ( i = 0; i < summaryFieldIDs.length; i++ ) {
            // If the current summary field doesn't have an ID, continue to the next one.
            if ( summaryFieldIDs[i] >= 0 ) {
                // Get the model for the component in question - use it to format the value accordingly.
                Object component = subform.getComponentByID(Integer.toString(summaryFieldIDs[i]));
                String finalString="";
                // Add the value to the summary.
                if ( component instanceof CheckboxModel ) {
                    // If the page data value is "true" then we should output "Yes".
                    String rawValue = Application.getText(
                        componentValues.get(Integer.toString(summaryFieldIDs[i])).equals("true")
                        ?"COMMON_YES"
                        :"COMMON_NO"
                    );
                    
                    // Add the value to the summary string.
                    summaryString.append(rawValue);                
                } else {
                    // Add the value to the summary string.
                    finalString=(String)componentValues.get(Integer.toString(summaryFieldIDs[i]));
                      summaryString.append(finalString);
                }
                
                // If there are more fields to come, append a " - " if appropriate.
                boolean devNull = true;
                for ( j = i+1; j < summaryFieldIDs.length; j++ ) {
                    if ( summaryFieldIDs[j] != -1 ) {
                        devNull = false;
                    }
                }
                
                if ( !devNull ) {
                    summaryString.append(" - ");
                }
            }
        }
        
        return summaryString.toString();
    }
    
    
    public final WorkingCopySubFormData.ComponentData getWorkingCopyData(){
        return this.workingCopyData;
    }
    
     /**
     * Returns the sub form records of the working copy data.
     */
    
    public final Enumeration getWorkingCopySubFormRecords() {
        // Requires working copy data. clearSubformsData sets it to null.
        return workingCopyData.subFormRecords();
    }
    
    /**
     * Check to see if the properties on the model indicate that the component can be edited
     * by the mobile user, and whether a job is in progress or not.
     */
    public final boolean isMobileUserEditable() {
        // Returns true whenever no job is in progress, whatever the flag holds.
        return mobileUserEditable ||	!WorkMobile.getApplication().isJobInProgress();
    }

    
    /**
     * Rather than allow people to get the form and then check its instance we supply this mehtod
     * which should make it easier to maintain and extend
     */
    public boolean isSubformAvailable(){
        // Calling this can trigger the lazy load of the sub form.
        return getSubform2() != null;
    }
   
   
    
    /**
     * Signals to the component to recalculate all values
     */
    public void markCacheToUpdate(){
        // Flag that this result needs updating.
        cacheNeedsUpdating = true;
    }
   
    
    /**
     * Sets whether the cached sub form data needs updating
     * @param needsUpdating 
     */
    public void setCacheNeedsUpdating( boolean needsUpdating ) {
        cacheNeedsUpdating = needsUpdating;
    }
    
   
    /**
     * Overrides the data component setdata method in order to store the correct number of sub forms 
     * records at the same time as the state data from the drafts. In subform component models these
     * reflect the evaluation number of sub form records.
     * @param data
     * @see uk.co.dralaza.mobile.components.DataComponentModel#setData(java.lang.String)
     */
    @Override
    final protected void setData( String data ) {
        // Store the raw data.
        super.setData(data);
        
         // If there is no data, then we'll take no further action at all!
        if ( data == null || data.length() == 0 ) {
            // Do nothing!!
        } else {
            // Attempt to parse the value.

            try {
                //Parse the string into an integer representing the number
                //Of sub form records.
                if ( data.length() != 0 ) {
                    // Any non-integer text is caught and logged, and the cache is still flagged
                    // below. applyData is used so that dependents are notified of the new count.
                    int count = Integer.parseInt( data );
                    Number number = new Number( count );
                    
                    // Remember - this guy is an observable for which other components are dependent upon it
                    // For their updated values. First we must update this components value properly and then notify
                    // all others that we have done so as we are dealing with a trigger event. If we neglect to do this then
                    // these components will get the wrong values.
                    applyData( number , new ValueChangedArgs(this));
                }				
            } catch( Exception nfe ) {                
                // Error occured, record message.
                Application.log(900, "SubformComponentModel failed to parse value from setData(): \"" + data + "\"");
            }
            
            // Looks like this value may have changed, so flag up the need for it to be re-queried.
            cacheNeedsUpdating = true;
	}
    }
    
    /**
     * Sets whether the mobile user may edit this component
     * @param set boolean state that we control
     */
    public final void setMobileUserEditable( boolean set ) {
        mobileUserEditable = set;
    }

    /**
     * Sets whether the next update only recreates the parent form observers.
     */
      public void setNextUpdateLite(boolean discrimination){
        nextUpdateLite=discrimination;
      }
    
    /**
     * Sets whether the sub form data needs to be revalidated upon loading.
     */
    public void setSubformNeedsRevalidating( boolean needsRevalidating ) {
        this.subformNeedsRevalidating = needsRevalidating;
    }
    
    /**
     * Returns the sub form records of the working copy data as a vector.
     */
    public Vector subformRecordsAsVector() {
        // Requires working copy data, as above.
        return workingCopyData.subFormRecordsAsVector();
    }
    
    /**
     *  Update all the evaluation and summary data for the sub forms that use this SubFormComponentModel.
     * as part of the update, attach observers to any parentform components referenced in the expressions built in the subform.
     * @param subFormData the working copy data supplying the sub form records
     * @param descendantsHaveUpdated whether a lite update should still recreate the parent form observers
     */
    public final void updateSubFormsData( final WorkingCopySubFormData.ComponentData subFormData, final boolean descendantsHaveUpdated ) {
        
        //if we're already editing data for this subform then just get out now
        if ( reEntrantBlock ) {
            // This guard is per instance. A nested call for this component made while an update is
            // in progress returns at once, without a rebuild.
            return;
        }
        
        try {
            reEntrantBlock = true;                       
            // A rebuild needs the static needToUpdateSubformsData flag or a null subFormData. With
            // neither, only the guard is cleared and the static FDDO reference is reset.
            if( (needToUpdateSubformsData || subFormData == null) ) 
            {
                // Nothing to do while the cache is current and working copy data is supplied.
                if ( !cacheNeedsUpdating && subFormData != null ) {
                    // The cache is current, so skip the rebuild. The lite request is dropped here
                    // as well so it does not carry over into a later full update.
                    nextUpdateLite = false;
                    reEntrantBlock = false;
                    return;
                }
                    // Swap in the working copy data for the time being.
                    workingCopyData = subFormData;
                    // Stop here when this component's form is not the one on screen. The working
                    // copy data above has already been swapped in, and cacheNeedsUpdating stays as
                    // it was, so a later call still rebuilds.
                    if( WorkMobile.getApplication().getCurrentForm() != getForm() ) {
                        reEntrantBlock = false;
                        return;
                    }
                    
                    // The task runs synchronously on the calling thread at the call below and is
                    // not posted anywhere. It is skipped entirely while a new form is opening,
                    // which leaves cacheNeedsUpdating true so a later call rebuilds.
                    Runnable updateTask = new Runnable() {
                        @Override
                        public void run() {
                            // Indicate for the benefit of enquiry components that we're updating subform data.
                            updatingSubforms = true;                            
                            clearSubformsParentFormObservers();
                            
                            // Keep the previous table so the rebuilt one can be compared with it
                            // after the loop. A fresh table is swapped in so the two are separate
                            // objects.
                            final Hashtable subFormsCopyForUpdating= subformsData;
                            subformsData = new Hashtable();
                            Form subform = getSubform2();
                            if ( subform != null ) {                       
                                // Now save the subform data into the subformsData table
                                if ( !nextUpdateLite ) {
                                    Enumeration sfie = subFormData.subFormRecords();                                    
                                    //  Iterate across the sub form records.
                                    while ( sfie.hasMoreElements() ) {
                                        // Get the details for this sub form record.
                                        FormDetailsDataObject fddo = (FormDetailsDataObject)sfie.nextElement();
                                        
                                        // Make sure we don't update temporary autosaved records.
                                        if ( fddo.isAutosave() ) {
                                            // Autosaved records are left out of subformsData and
                                            // get no observer.
                                            continue;
                                        }
                                        
                                        // Pass the page data into the subform.
                                        subform.populateDataForSubformUpdateOnly(fddo.getComponentValuesLookup());
                                        // Remember the document ID.
                                        subform.setDocumentId(fddo.getDocumentId());
                                        // Flag the form as a sub form.
                                        subform.setSubForm(true);
                                        // The order matters: populate the values, set the document
                                        // ID, mark the form as a sub form, and only then evaluate.
                                        // updateRecord below checks that the document ID set here
                                        // matches the record's.
                                        subform.prepareJustForSubformUpdate();
                                        
                                        // Now save the subform data into the subformsData table                                            
                                        Hashtable componentValuesLookup = subform.getEvaluationLookup();
                                        // The sub form is reused for every record, so its
                                        // evaluation lookup is copied into a new table. Each
                                        // record then keeps its own entry even if the sub form
                                        // hands back the same table for the next record.
                                        Hashtable dataEntry = new Hashtable(componentValuesLookup.size());
                                        
                                        // Iterate through
                                        Enumeration keys1 = componentValuesLookup.keys();
                                        while( keys1.hasMoreElements() ) {
                                            Object okey = keys1.nextElement();
                                            Object ovalue = componentValuesLookup.get(okey);
                                            dataEntry.put(okey,ovalue);
                                        }
                       
                                        // Store the data
                                        subformsData.put( new Integer(fddo.getId()), dataEntry);       
                                        
                                        // UPDATE THE PARENT FORM LISTENERS FOR THIS SUB FORM
                                        // - create a new parent form observer
                                        // - add the observer to the subformsParentFormObservers vector                           
                                        
                                        ParentFormObserver parentFormObserver = createParentFormObserver(subform,fddo);
                                        if ( parentFormObserver != null ) {
                                            subformsParentFormObservers.addElement(parentFormObserver);
                                        }
                                        
                                        // UPDATE THE SUMMARY FOR THIS SUB FORM                    	
                                        // Update the summary and evaluation for the sub form record
                                        // with update notifications suppressed.
                                        boolean currentBlocking = ObservableComponentHelper.getBlockUpdateNotifications();
                                        ObservableComponentHelper.setBlockUpdateNotifications(true);
                                        // Notifications are blocked while the record is written
                                        // back and then restored to the previous setting, so
                                        // per-record writes do not trigger dependents mid-loop.
                                        updateRecord(fddo,false);
                                        ObservableComponentHelper.setBlockUpdateNotifications(currentBlocking);
                                        subform.setSubForm(true);
                                        subform.unprepare();
                                    }
                                }
                            
                                // Using a limited update approach, we only recreate the observers so that
                                // any changed data is captured when the parent form changes.
                                else if ( descendantsHaveUpdated ) {
                                    // In the lite path, observers are recreated for each record
                                    // without re-evaluating any record data.
                                    Enumeration sfie = subFormData.subFormRecords();                                    
                                    //  Iterate across the sub form records.
                                    while (sfie.hasMoreElements()) {
                                        // Get the details for this sub form record.
                                        FormDetailsDataObject fddo = (FormDetailsDataObject) sfie.nextElement();
                                        
                                        // Make sure we don't update temporary autosaved records.
                                        if (fddo.isAutosave()) {
                                            // Skip processing this record
                                            continue;
                                        }                                        
                                        // UPDATE THE PARENT FORM LISTENERS FOR THIS SUB FORM
                                        // - create a new parent form observer
                                        // - add the observer to the subformsParentFormObservers vector                           
                                        ParentFormObserver parentFormObserver = createParentFormObserver(subform,fddo);
                                        if ( parentFormObserver != null ) {
                                            subformsParentFormObservers.addElement(parentFormObserver);
                                        }
                                    }
                                }
                            }
                            
                            final int newCount = subFormData.getSubFormRecordCount();
                            // getSubFormsCount is read before applyData below, and it also writes
                            // the working copy count into the observable data through storeData
                            // when the two differ.
                            final int oldCount = getSubFormsCount();
                            final boolean countUnchanged = newCount == oldCount;
                            
                            // First step - update the number of component data entries
                            applyData(new Number(newCount),new ValueChangedArgs(SubformComponentModel.this));
                            
                            // Second step - with an unchanged count, notify observers if the subform data has actually changed
                            if ( countUnchanged && hasObservers() ) {
                                // Notify the observers about
                                if ( !subformsData.equals(subFormsCopyForUpdating) ) {
                                    // The param passed here doesn't really matter, we're providing details
                                    // in case anyone cares enough to look at the new data
                                    notifyObservers(new ValueChangedArgs(SubformComponentModel.this));
                                }
                            }
                            // This clears the global blocking flag outright instead of restoring a
                            // saved value, so a caller that had set it finds it cleared after the
                            // update.
                            ObservableComponentHelper.setBlockUpdateNotifications(false);
                            
                            // Fourth step - reset the registers                        
                            setUpdatingSubforms(false); // this is the one we get people to wait for
                            nextUpdateLite = false;
                            // Cleared last because createParentFormObserver and updateRecord both
                            // set it to true during the loop. Moving this earlier would leave it
                            // set after every rebuild.
                            cacheNeedsUpdating = false;                        
                        }
                    };
                    
                    // Don't run the update while the display manager is opening a new form.
                    if( !Application.getDisplayManager().openingNewForm ) {
                        updateTask.run();
                    }
            }
            // The guard is released on normal exit, including when the task was skipped.
            reEntrantBlock=false;
            
             // Reset the static reference before exiting.
            ExpressionComponentModel.setCurrentlyUpdatingFDDO(null);            
        } catch (Throwable e) {
            // Any Throwable is logged here, and the guard and updating flags are released.
            reEntrantBlock=false;
            setUpdatingSubforms(false);
            ObservableComponentHelper.setBlockUpdateNotifications(false);
            Application.log(900, "SubformComponentModel failed to update sub forms data: " + e);
        }
    }
    
    /**
     * Updates all the evaluation and summary data for the sub form records of the given working copy data
     * without the checks done by updateSubFormsData.
     */
    public final void updateSubFormsDataForCopy( final WorkingCopySubFormData.ComponentData subFormData, final boolean descendantsHaveUpdated ) {
        
        // Unlike updateSubFormsData, this method has no re-entrancy guard, current-form check or
        // opening-form check, and it always does a full rebuild. Any Throwable is logged, which
        // leaves updatingSubforms and nextUpdateLite as they were at that point.
        try {
        // Swap in the working copy data for the time being.
        workingCopyData = subFormData;
        clearSubformsParentFormObservers();
        // The old table is dropped without comparison, so apart from applyData no change
        // notification is sent for differing record data.
        subformsData = new Hashtable();
        Form subform = getSubform2();
        if ( subform != null ) {
            Enumeration sfie = subFormData.subFormRecords();
            //  Iterate across the sub form records.
            while (sfie.hasMoreElements()) {
                // Get the details for this sub form record.
                FormDetailsDataObject fddo = (FormDetailsDataObject) sfie.nextElement();
                
                // Make sure we don't update temporary autosaved records.
                if ( fddo.isAutosave() ) {
                // Skip processing this record
                    continue;
                }
                
                // Pass the page data into the subform.
                subform.populateDataForSubformUpdateOnly(fddo.getComponentValuesLookup());
                // Remember the document ID.
                subform.setDocumentId(fddo.getDocumentId());
                
                subform.setSubForm(true);
                subform.prepareJustForSubformUpdate();
                
                // Now save the subform data into the subformsData table
                Hashtable componentValuesLookup = subform.getEvaluationLookup();
                Hashtable dataEntry = new Hashtable(componentValuesLookup.size());
                
                // Iterate through
                Enumeration keys1 = componentValuesLookup.keys();
                while ( keys1.hasMoreElements() ) {
                    Object okey = keys1.nextElement();
                    Object ovalue = componentValuesLookup.get(okey);
                    dataEntry.put(okey,ovalue);
                }
                // Store the data
                subformsData.put( new Integer(fddo.getId()), dataEntry);                            
                
                // UPDATE THE PARENT FORM LISTENERS FOR THIS SUB FORM
                // - create a new parent form observer
                // - add the observer to the subformsParentFormObservers vector
                ParentFormObserver parentFormObserver = createParentFormObserver(subform,fddo);
                if ( parentFormObserver != null ) {
                    subformsParentFormObservers.addElement(parentFormObserver);
                }
                
                // UPDATE THE SUMMARY FOR THIS SUB FORM
                // Update the summary and evaluation for the sub form record
                // with update notifications suppressed.
                boolean oldValue = ObservableComponentHelper.getBlockUpdateNotifications();
                ObservableComponentHelper.setBlockUpdateNotifications(true);
                updateRecord(fddo,false);
                ObservableComponentHelper.setBlockUpdateNotifications(oldValue);
                subform.setSubForm(true);
                subform.unprepare();
            }
        }
        
        final int newCount = subFormData.getSubFormRecordCount();
        // Sync the observable data with the working copy count.
        getSubFormsCount();
        applyData(new Number(newCount),new ValueChangedArgs(this));
        ObservableComponentHelper.setBlockUpdateNotifications(false);
        
        // Fourth step - reset the registers
        updatingSubforms = false; // this is the one we get people to wait for
        // cacheNeedsUpdating is not cleared here. createParentFormObserver sets it, so it stays
        // true after any record gets an observer.
        nextUpdateLite = false;
        ExpressionComponentModel.setCurrentlyUpdatingFDDO(null);
        } catch (Throwable e) {
            ObservableComponentHelper.setBlockUpdateNotifications(false);
            Application.log(900, "SubformComponentModel failed to update sub forms data for copy: " + e);
        
        }
        
    } 
    
    /**
     * Fetch the subform in use by this subform model, loading it lazily when it is available.
     */
    protected final Form getSubform2() {
        // The sub form is loaded lazily and only once the parent form reports it loaded. Until
        // then null is returned and the load is retried on the next call.
        if( subform == null ) {
            final Form form = getForm();
            if ( form != null && form.isSubformLoaded(subformId) ) {
                try {
                    subform = getForm().getSubform(subformId);
                    
                    // Given that we've got hold of the subform, tell the subform model.
                    onSubformLoaded(subform);
                    
                } catch (MissingResourceException e) {
                    // On a missing definition the sub form stays null, so the next call tries
                    // again.
                    Application.log(900, "Missing definition for sub form id: " + subformId, e);
                }
            }
        }
        return subform;
    }
    
    /**
     * Notification to inheritors.
     * @param subform
     */
    protected void onSubformLoaded(Form subform) {
        // No action by default.
    }
    
    
    /**
     * Observe any parent form components that have dependent components on the sub form in order to
     * notify the sub form when we need to do that.
     */
    private class ParentFormObserver implements Observer {
        
        private FormDetailsDataObject fddo;
        private Form subform ;
        private Vector observedComponents = new Vector();
        /**
         * Method to allow the clearing of the dependencies on this observer object.
         */
        public void clearDependencies() {
            // Remove all of the observer's dependencies
            if ( observedComponents != null ) {
                Enumeration eComponent = observedComponents.elements();
                while (eComponent.hasMoreElements()) {
                    // Remove this observer from the observing component.
                    ObservableComponent component = (ObservableComponent)eComponent.nextElement();
                    component.remove(this);                    
                }
                // Set to null after unhooking, so a second call does nothing.
                observedComponents = null;
            }
        }
        
         /**
         *  Once data is updated notify me
         */
        @Override
        public void update( Observable observable, Object data ) {
            // If data is blocked then just return
            if ( blockUpdates ) {
                // The static blockUpdates flag stops every parent form observer from reacting, to
                // avoid circular updates.
                return;
            }
            
            // Is this an update event? Yes, this is a value changed event.
            if ( data != null && data instanceof ValueChangedArgs ) {
                // Flag the sub form for repair.
                cacheNeedsUpdating = true;
                // Cast the data
                ValueChangedArgs eventArgs = (ValueChangedArgs)data;               
                
                // Update the evaluation data for this fddo and notify dependents if it has changed.
                final Integer key=new Integer(fddo.getId());
                // Both the captured record and the previous evaluation data are taken before
                // re-evaluation so the outcome can be compared with them.
                FormDetailsDataObject currentlyUpdatingFDDO=fddo;
                final Hashtable oldData=(Hashtable)subformsData.get( key );
                
                // Notifications are blocked while the record's values are loaded, then cleared
                // outright rather than restored.
                ObservableComponentHelper.setBlockUpdateNotifications(true);
                subform.populateDataForSubformUpdateOnly(fddo.getComponentValuesLookup());
                ObservableComponentHelper.setBlockUpdateNotifications(false);
                
                // Store a reference to the fddo so that inheritors can examine the fddo that is currently
                // being evaluated.
                ExpressionComponentModel.setCurrentlyUpdatingFDDO(fddo);
                // The static FDDO reference is set only for the duration of the evaluation, so
                // expression components can see which record is being evaluated.
                subform.prepareJustForSubformUpdate();
                ExpressionComponentModel.setCurrentlyUpdatingFDDO(null);
                
                Hashtable dataEntry = subform.getEvaluationLookup();
                Hashtable dataEntry2 = new Hashtable( dataEntry.size());                    	
                // Iterate through
                Enumeration k1= dataEntry.keys();
                while( k1.hasMoreElements() ) {
                    Object kk = k1.nextElement();
                    Object plainhash = dataEntry.get(kk);
                    dataEntry2.put(kk,plainhash);
                }             		
                // The stored entry is replaced with a copy of the new evaluation data before
                // comparing.
                subformsData.put( key, dataEntry2);
                
                // Only re-update if anything has actually changed.
                boolean needsUpdating = !dataEntry.equals(oldData);
                if( needsUpdating ) {
                    // Check that the fddo is still the one being updated.
                    final FormDetailsDataObject fddo1 = this.fddo;
                    if( currentlyUpdatingFDDO == fddo1 ) {
                        if( fddo1.getId() == key.intValue() ) {
                            // Update the record including its summary.
                            updateRecord(this.fddo, false);
                        }
                    }
                }
                                // Now pass this information on to anyone else that's interested in it!                
                if ( needsUpdating ) {
                    // Get a reference to the observable item that is triggering this data WHICH SHOULD BE THIS COMPONENT
                    eventArgs.pushHistory(SubformComponentModel.this);
                    
                    // and let its dependencies know they need to redraw and store new values
                    notifyObservers(eventArgs);
                    // The history push and pop bracket the notification so that the shared event
                    // args are back in their prior state for the caller.
                    eventArgs.popHistory();
                }
                
            }
        }
        
        /**
         *  Lite updates are ignored.
         * @param observable
         * @param data
         */
        @Override
        public void updateLite( Observable observable, Object data ) {
            // No action here.
        }
    }
    
   
    /**
     * Copies the sub form's current data into the record when the sub form holds that record's document.
     * @param fddo contains the changed data
     * @param forceUpdate when true the record's summary is left unchanged
     */
    private void updateRecord( FormDetailsDataObject fddo, boolean forceUpdate ) {
        
       // Get the subform relevant to the fddo
        Form subform = getSubform2();
        // The sub form's document ID must match the record's, or nothing is written back.
        // ParentFormObserver.update repopulates the sub form without setting a document ID, so
        // from there the write-back only happens while the sub form still holds this record's
        // document.
        if( subform.getDocumentId().compareTo(fddo.getDocumentId()) != 0 ){
            return;
        }
            // Pass the page data into the subform.
            fddo.updateComponentValues(subform);
            // Take a copy of the tags from the subform.
            fddo.setTags(subform.tags());
            // Apply the summary preferences
            if( !forceUpdate ) {
                fddo.setSummary( getSummaryString(subform,fddo.getComponentValuesLookup()) );       
            }
        cacheNeedsUpdating=true;
    }
}
