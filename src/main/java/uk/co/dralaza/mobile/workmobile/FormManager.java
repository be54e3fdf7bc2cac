package uk.co.dralaza.mobile.workmobile;

import java.io.IOException;
import java.util.Enumeration;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.dataaccess.DataAccess;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.MissingResourceException;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.utils.Collections;

/**
 * Instances of this class keeps track of forms for the application.
 */
public final class FormManager {

	/**
	 * Class for storing summary metadata about a form.
	 */
	private static class FormMetadata {
		String name;
		boolean autoUpload;
		boolean hidden;

		public FormMetadata(Form form) {
			this.name = form.getName();
			this.autoUpload = form.isAutoUpload();
			this.hidden = form.isHidden();
		}
	}

	// Lookup table mapping form id (of type Integer) to a FormMetadata object.
	// This is used for locating summary metadata about a given form id
	// in a fast manner.
	private final Hashtable formMetadataLookup = new Hashtable();
	
	private final Vector formsMenuItems = new Vector();
	
	/*
	 * Set containing id's of all data producer fields. The collected set is returned by
	 * method getDataProducerComponentIdSet()
	 */
	private final HashSet dataProducerComponentIdSet = new HashSet();
	private final HashSet subformFieldIds = new HashSet();
	
	/**
	 * The highest revision number for all stored form definitions.
	 */
	private int highestRevision;
	
	private final FormDataAccess formDataAccess;
	private final FormBuilder formBuilder;
	
	
	protected FormManager(FormDataAccess formDataAccess) {
		this.formDataAccess = formDataAccess;
		this.formBuilder = new FormBuilder();
	}
	
	
	/**
	 * Returns the form instance, if any, corresponding to the form definition
	 * with formId.
	 * 
	 * Method throws a DataAccessException if any error occurs while attempting to load the
	 * form.
	 * 
	 * @param formId identifier for form definition
	 * @return null if no form definition corresponding to the declared formId exists
	 * 
	 * @throws uk.co.dralaza.mobile.dataaccess.DataAccessException 
	 * 				if an error occurs while trying to load the form or if the formDataAccess is corrupted.
	 */
	private Form createForm(int formId) throws DataAccessException {
		Form form = null;
		try {
			formDataAccess.open();

			try {
				if (formDataAccess.recordExists(formId)) {
					FormDataObject formDataObject = (FormDataObject)formDataAccess.retrieve(formId);
					form = createForm(formDataObject);
				} else {
					Application.log(900, "formDataAccess doesn't contain form: " + formId, null);
				}
			} finally {
				// Closed in finally so the store is closed before any repair in the outer handler.
				formDataAccess.close();
			}
		}
		catch (DataAccessException ex) {
			// The DataAccess formDataAccess is most likely corrupted - repair it and throw exception
			// to calling method
			Application.log(1000, "formDataAccess failure while creating form. Repairing...", ex);
			// Only the log keeps the cause. The caller gets a localized message.
			formDataAccess.repair();
			throw new DataAccessException(Application.getText("APP_ERROR_LOADING_FORM"));
		}
		
		return form;
	}
	
	
	/**
	 * Returns a form instance of the form definition within the formDataObject.
	 *
	 * @param formDataObject form data object instance with a definition to form creation
	 * @return null if the form couldn't be created
	 */
	private Form createForm(FormDataObject formDataObject) {
		Form form = null;
		
		try {
			
			form = formDataObject.createForm(formBuilder);
	
			// If WorkMobile is not currently synchronizing then put the Form
			// into Application's Form history
			if (!WMSyncManager.isSyncing()) {
				// Outside sync, each created form gets a back option and joins the form history.
				// This includes forms built by rebuildFormsList.
				form.setHasBack(true);
				WorkMobile.getApplication().addToFormHistory(form);
			}
		}
		catch (IOException ex) {
			// TODO: show error screen to user?
			Application.log(900, "IO failure while creating form: " + formDataObject.getId(), ex);
		}
		
		return form;
	}
	
	/**
	 * Returns the formMetadata object in the formMetadataLookup corresponding to formId.
	 * 
	 * @param formId identifier for the form of which the metadata is required.
	 * @return The FormMetaData corresponding to formId, or null if this is not in the formMetadataLookup
	 */
	private FormMetadata getMetadata(int formId) {
		// Hashtable matches keys by equals, so a new Integer finds the stored one.
		return (FormMetadata)formMetadataLookup.get(new Integer(formId));
	}
	
	/**
	 * Helper method used for inserting a form into the forms list.
	 * The form name is lowercased and inserted alphabetically
	 * into the sorted sortedNames list and the identifier in vector formsMenuItems so that
	 * the index in sortedNames and formsMenuItems are the same - this allows the sorted
	 * formsMenuItems to be used to map menu option to corresponding form id
	 *
	 * @param formDataObject form whose name and id are inserted
	 * @param sortedNames alphabetically sorted list of form names
	 */
	private void insertIntoFormsList(FormDataObject formDataObject, Vector sortedNames) {
		String formName = formDataObject.getName();
		// Lowercased so the order ignores case.
		formName = formName.toLowerCase();
		
		int index = 0;
		Enumeration enu = sortedNames.elements();
		// This stops at the first stored name that is not smaller, so a duplicate name goes before
		// its twin. For example, "charlie" into ["alpha", "delta"] gets index 1.
		while (enu.hasMoreElements() && formName.compareTo((String)enu.nextElement()) > 0) {
			index++;
		}
		sortedNames.insertElementAt(formName, index);
		
		// Inserting at the same index keeps formsMenuItems and sortedNames parallel, so position i
		// in one matches position i in the other.
		formsMenuItems.insertElementAt(new Integer(formDataObject.getId()), index);
	}
	
	public Enumeration allFormIds() {
		// Keys are Integer form ids, including forms that are hidden or absent from the menu.
		return formMetadataLookup.keys();
	}
	
	
	/**
	 * formId is ignored. The set covers all forms from the last rebuild.
	 */
	protected HashSet getDataProducerComponentIdSet(int formId) {
		return dataProducerComponentIdSet;
	}
	
	
	/**
	 * Removes then rebuilds from the formDataAccess all form metadata for installed
	 * form definitions.
	 */
	protected void rebuildFormsList(final GroupFormVisibilitySet groupFormVisibilitySet) {
		// Trigger the garbage collector
		System.gc();
		
		// Remove all form data since it will be re-produced
		// when the data objects are loaded from formDataAccess
		formMetadataLookup.clear();
		formsMenuItems.removeAllElements();
		dataProducerComponentIdSet.clear();
		subformFieldIds.clear();
		// Everything is cleared before reloading. If loading fails part way, these fields keep
		// only what was read before the failure.
		highestRevision = 0;
		
		try {
			formDataAccess.open();
	
			try {
				try {
					// Used to keep track of any forms whose "isSubForm" flag has changed
					final HashSet subForms_was = new HashSet();
					final HashSet subFormIds_was = new HashSet();
					final HashSet subForms = new HashSet();
					
					// Fetch form definitions from formDataAccess database
					Enumeration formDataObjects = formDataAccess.retrieve();
					int count = 0;
					while (formDataObjects.hasMoreElements()) {
						Application.getDisplayManager().updateCurrentBusyMessage("Processing Saved Form Definitions " + (++count));
						FormDataObject formDataObject = (FormDataObject)formDataObjects.nextElement();
						Integer idObj = new Integer(formDataObject.getId());

						// Now get highest revision number from the form
						highestRevision = Math.max(formDataObject.getRevision(), highestRevision);
						
						// "Initiate" the form by creating it - this allows the subforms to be identified
						Form theForm = createForm(formDataObject);
						// A null form gets no metadata, so isFormAvailable reports false for it
						// and it never reaches the menu.
						if (theForm!=null) {
							// Save the mapping of form id and form metadata for later lookup.
							formMetadataLookup.put(idObj, new FormMetadata(theForm));
													
							if (theForm.isSubForm()) {
								subForms_was.add(formDataObject);
								subFormIds_was.add(idObj);
							}
							// Collects the id of every form referenced as a subform by any form.
							subForms.addAll(theForm.subFormIds());
							
							// Also keep track of all media data producer component id's
							dataProducerComponentIdSet.addAll(theForm.mediaDataProducerComponentIds());
							
							// Also keep track of all subform ids
							Enumeration subforms  = theForm.subFormComponents();
							while (subforms.hasMoreElements()) {
								SubformComponentModel sfcm = (SubformComponentModel) subforms.nextElement();
								subformFieldIds.add(new Integer(sfcm.getIdInt()));
								
							}
							
							// Add the form id to the forms menu list,
							// disregarding forms that are marked as not visible
							if (groupFormVisibilitySet.isFormVisible(formDataObject.getId()) && !theForm.isHidden()) {
								formsMenuItems.addElement(new Integer(formDataObject.getId()));
							}
						}
					}
					Application.getDisplayManager().updateCurrentBusyMessage("Processing Saved Form Definitions - Subforms");
					// Subform flags are reconciled, and subforms removed from the menu, only when
					// the sync manager reports changed definitions.
					if(WMSyncManager.getInstance().getHaveChangedFormDefinitions()) {
						Enumeration all = subForms_was.elements();
						while (all.hasMoreElements()) {
							FormDataObject formDataObject = (FormDataObject)all.nextElement();
							if (!subForms.contains(formDataObject.getId()) && formDataAccess.recordExists(formDataObject.getId())) {
								// Form was subform, now isn't, unset flag
								formDataObject.setIsSubform(false);
							}
						}
						
						all = subForms.elements();
						while (all.hasMoreElements()) {
							Integer idObj = (Integer)all.nextElement();
							if (!subFormIds_was.contains(idObj)) {
								// Form definitely wasn't subform
								if (formDataAccess.recordExists(idObj)) {
									FormDataObject formDataObject = (FormDataObject)formDataAccess.retrieve(idObj.intValue());
									formDataObject.setIsSubform(true);
								}
							}
							// Remove subform formId from the forms vector
							formsMenuItems.removeElement(idObj);
				        }
					}
					else{
						System.err.println("By Passing 1");
					}
					
				}
				catch (DataAccess.DataAccessRuntimeException ex) {
					// Wrapped as a checked DataAccessException so the outer handler repairs the
					// store.
					throw new DataAccessException(ex);
				}
				
				try {
					Collections.insertionSort(formsMenuItems, new Collections.Comparator() {

						@Override
						public int compare(Object o1, Object o2) {
							FormMetadata md1 = (FormMetadata) formMetadataLookup.get(o1);
							FormMetadata md2 = (FormMetadata) formMetadataLookup.get(o2);

							// Neither lookup can be null here, because an id is added to
							// formsMenuItems only after its metadata is put in formMetadataLookup.
							// Names are compared ignoring case.
							return md1.name.toLowerCase().compareTo(md2.name.toLowerCase());
						}
					});
				} catch (Exception ee) { }
			}
			finally {
				formDataAccess.close();
			}
			
		}
		catch (DataAccessException ex) {
			// Unfortunately the DataAccess formDataAccess was corrupted during the fetch -
			// repair the formDataAccess and throw exception to calling method
			Application.log(1000, "formDataAccess failure while updating definitions. Repairing...", ex);

			formDataAccess.repair();

			// Thrown from a catch clause, so the sibling catch below does not swallow it. All
			// other exceptions end the rebuild and are logged.
			throw new ApplicationException(Application.getText("APP_ERROR_DATA_TRY_AGAIN"), ex);
		}catch (Exception ee) {
			// Other failures end the rebuild; the lists may be incomplete
			Application.log(1000, "Failure while rebuilding forms list", ee);
		}
	}
	
	
	/**
	 * Returns a Form from the given id
	 * This is so we create a Form from just a Record ID
	 */	
	public Form  createFormFromId(int formId) {

		Form ret = null;
		try {
			FormDataObject formDataObject = null;
			
			// Reads the application's FormDataAccess instead of this.formDataAccess, scanning
			// every record. The result is null if there is no match or if anything fails. Forms
			// built here skip the form history.
			FormDataAccess testForm = WorkMobile.getApplication().getFormDataAccess();
			
			 try {
				testForm.open();
			} catch (Exception ee) {
				Application.log(1000, "Failed to open form store for form: " + formId, ee);
				return ret;
			}
			
			try {
				Enumeration elements = testForm.retrieve();
				while (elements.hasMoreElements()) {
					 formDataObject = (FormDataObject) elements.nextElement();
					if (formDataObject.getId() == formId) {
						ret = formDataObject.createForm(formBuilder);
						break;
					}
				}
			} finally {
				testForm.close();
			}
		} catch (Exception ee) {
			Application.log(1000, "Failed to create form from id: " + formId, ee);
			
			
		}
		
		return ret;
	
	}
	
	
	/**
	 * Returns the form identifiers (of type Integer) of the forms menu,
	 * in menu order.
	 *
	 * @return form identifiers of the forms menu
	 */
	public Enumeration formsMenuItems() {
		return formsMenuItems.elements();
	}
	
	
	/**
	 * Returns the instance of the form corresponding to the form definition
	 * with formId
	 *
	 * @param formId identifier of form definition
	 * @return null if no form definition corresponding to the declared formId exists
	 * 
	 * @throws DataAccessException 
	 * 				if an error occurs while trying to load the form or if the data access is corrupted
	 * 
	 * @throws MissingResourceException 
	 * 				if such a form definition doesn't exist
	 */
	public Form getForm (int formId) {
		try {
			// Availability reflects the last rebuildFormsList, not the current store contents.
			if (!isFormAvailable(formId)) {
				Application.log(900, "Form not available: " + formId);
				// On these platforms the busy dialogue is cleared and the message shown after a
				// 1000 ms delay. The exception below is still thrown.
				if (WorkMobile.isCn1IOS || WorkMobile.isCn1WP8 ) {
					final String text = "Form not available: " +formId;
					TimerTask tm = new TimerTask() {

						@Override
						public void run() {
							Application.getDisplayManager().showInformation(text);
						}
					};
					
					Application.getDisplayManager().clearBusyDialogue();
					Application.getDisplayManager().startTimer(tm, 1000);
					
				}
				
				
				throw new MissingResourceException(Application.getText("APP_FORM_DEFINITION_MISSING"));
			}
			
			try {
				return createForm(formId);
			}
			catch (DataAccessException ex) {
				Application.log(1000, "Failed to load form: " + formId);
				// Replaces the detailed failure with a localized message. The cause is not kept.
				throw new DataAccessException(Application.getText("APP_ERROR_LOADING_FORM"));
			}
		}
		catch (Throwable thrown) {
			// Rethrows MissingResourceException and DataAccessException as they are, even though
			// getForm declares no checked exceptions.
			throw sneakyThrow(thrown);
		}
	}
	
	
	/**
	 * Returns the name of the form with the given formId, or the id in
	 * brackets if the form is unknown.
	 *
	 * @param formId identifier of the form definition
	 * @return form name corresponding to formId
	 */
	public String getFormName(int formId) {
		String formName;
		FormMetadata metadata = getMetadata(formId);
		if (metadata != null) {
			formName = metadata.name;
		} else {
			Application.log(900, "Requested form name for unknown form: " + formId, null);
			// An unknown id 42 yields "[42]".
			formName = "[" + formId + "]";
		}
		return formName;
	}
	
	
	/**
	 * Returns the number of forms that are available to the user.
	 *
	 * @return number of forms available
	 */
	public int getFormsMenuItemCount() {
		return formsMenuItems.size();
	}
	
	
	/**
	 * Returns the highest revision number out of all the form definitions
	 *
	 * @return highest revision number out of all the form definitions
	 */
	public int getHighestRevision() {
		return highestRevision;
	}
	
	
	/**
	 * Returns whether or not the form with the given formId is to be sent off
	 * automatically. Unknown forms return false.
	 *
	 * @param formId identifier of the form definition
	 * @return true if and only if form should be sent automatically
	 */
	public boolean isFormAutoUpload(int formId) {
		boolean autoUpload;
		FormMetadata metadata = getMetadata(formId);
		
		if (metadata != null) {
			autoUpload = metadata.autoUpload;
		} else {
			Application.log(900, "Requested metadata for unknown form: " + formId, null);
			autoUpload = false;
		}
		
		return autoUpload;
	}
	
	
	/**
	 * Returns true if and only if there exists a form definition corresponding
	 * to the specified formId.
	 *
	 * @param formId identifier of the form definition
	 * @return true if and only if there exists a form definition corresponding to formId
	 */
	public boolean isFormAvailable(int formId) {
		 return formMetadataLookup.containsKey(new Integer(formId));
	}
	
	
	/**
	 * Returns whether or not the form with the given formId is hidden.
	 * Unknown forms return false.
	 *
	 * @param formId identifier of the form definition
	 * @return true if and only if form is hidden
	 */
	public boolean isFormHidden(int formId) {
		boolean hidden;
		FormMetadata metadata = getMetadata(formId);
		if (metadata != null) {
			hidden = metadata.hidden;
		} else {
			Application.log(900, "Requested metadata for unknown form: " + formId, null);
			hidden = false;
		}
		return hidden;
	}
	
	/**
	 * Returns an enumeration of the ids of all subformfields in the forms.
	 * @return enumeration of subform field ids (of type Integer)
	 */
	public Enumeration subformFieldIds() {
		return this.subformFieldIds.elements();
	}
	
	/*
	 * Rethrows any throwable without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased at run time, so any Throwable, checked ones included,
		// leaves this method unchanged and undeclared. The RuntimeException return type lets
		// callers write "throw sneakyThrow(x)" so the compiler sees that the path ends.
		throw (T) thrown;
	}
	
} // End FormManager
