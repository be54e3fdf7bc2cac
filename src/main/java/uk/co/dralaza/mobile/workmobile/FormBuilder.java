/*
 * Builds Form objects in two ways: from a stream of form-definition callbacks, and from a stored
 * PersistenceLookup. The callbacks must come in this order: beginForm, then for each field
 * beginField, any beginFieldItem calls and endField, then endForm. beginField stages a field's
 * attributes in currentLookup and beginFieldItem adds item captions to currentItemCaptions.
 * endField turns them into a ComponentModel through the UIFactory and appends it to
 * formComponents, and endForm adds those components to the form and returns it. An archived form
 * only records its id, and every later field callback returns at once; readForm rebuilds a stored
 * form directly.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.ComponentBuilder;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.ComponentWithRequiredProperty;
import uk.co.dralaza.mobile.components.ExplorerButtonModel;
import uk.co.dralaza.mobile.components.ExplorerLabelModel;
import uk.co.dralaza.mobile.components.ObservableComponentHelper;
import uk.co.dralaza.mobile.components.PageBreakModel;
import uk.co.dralaza.mobile.components.PersistableComponentDefinition;
import uk.co.dralaza.mobile.components.SegmentModel;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.UIFactory;
import uk.co.dralaza.mobile.ui.components.UnsupportedPeer;
import uk.co.dralaza.mobile.xml.Utils;
import uk.co.dralaza.mobile.xml.Attributes;

/**
 * Holds at most one open form and one open field at a time; the non-archived begin methods throw
 * IllegalStateException when the previous form or field was not ended.
 */
public final class FormBuilder {
	// Attribute names of the form definition XML
	private static final String XML_CODE = "XMLEncodeName";
	private static final String UNIQUE_NAME = "UniqueName";
	/**
	 * The three summary keys are read together: if any one is present, all three go into a single
	 * int array.
	 */
	private static final String KEY_SUMMARY_1 = "SubUserFormFieldIdSummary1";
	private static final String KEY_SUMMARY_2 = "SubUserFormFieldIdSummary2";
	private static final String KEY_SUMMARY_3 = "SubUserFormFieldIdSummary3";
	private static final String KEY_REQUIRED = "Required";
	private static final String KEY_REQUIRED_EXPRESSION_TRANSLATED = "TranslatedRequiredExpression";
	/**
	 * Each translated expression has a unique-name variant; beginField reads that variant first
	 * and falls back to the plain translated attribute when it is missing or empty.
	 */
	private static final String KEY_REQUIRED_EXPRESSION_TRANSLATED_UNIQUE_NAME = "TranslatedRequiredExpressionUniqueName";
	private static final String KEY_VALUE_DEFAULT = "DefaultValue";
	private static final String KEY_SIZE_FIELD = "Size";
	private static final String KEY_EXPRESSION = "Expression";
	private static final String KEY_EXPRESSION_TRANSLATED = "TranslatedExpression";
	private static final String KEY_EXPRESSION_UNIQUE_NAME = "ExpressionUniqueName";
	private static final String KEY_EXPRESSION_TRANSLATED_UNIQUE_NAME = "TranslatedExpressionUniqueName";
	private static final String KEY_MIN = "Min";
	private static final String KEY_MAX = "Max";
	private static final String KEY_REGEX_ID = "RegexValidationId";
	private static final String KEY_MULTILINE = "MultiLine";
	private static final String KEY_MUID = "UserImageId";
	private static final String KEY_CAPTION_SHOW = "ShowCaption";
	private static final String KEY_CAPTION = "Caption";
	private static final String KEY_FIELD_ID = "UserFormFieldId";
	private static final String KEY_SUBFORM_ID = "SubUserFormId";
	private static final String KEY_TYPE_ID = "Type";
	private static final String KEY_HIDDEN = "HiddenField";
	private static final String KEY_HIDDEN_EXPRESSION_TRANSLATED = "TranslatedHiddenExpression";
	private static final String KEY_HIDDEN_EXPRESSION_TRANSLATED_UNIQUE_NAME = "TranslatedHiddenExpressionUniqueName";
	private static final String KEY_READ_ONLY = "ReadOnlyField";
	private static final String KEY_TAG_ID = "TagId";

	private static final String KEY_BG_COLOUR = "BGColour";
	private static final String KEY_ALIGNMENT = "Alignment";
	private static final String KEY_LINKED_PARENT = "DataLinkParent";
	private static final String KEY_LINKED_FIELD = "DataLinkField";

	private static final String KEY_TARGET = "Target";
	private static final String KEY_MUST_CHANGE = "MustChange";
	
	private static final String GALLERY = "Gallery";

	private static final String ANNOTATE = "Annotate";
	
	private final UIFactory uiFactory;
	
	/**
	 * Set by a non-archived beginForm and cleared by endForm; while it is non-null, beginForm
	 * throws instead of starting another form.
	 */
	private Form formUnderConstruction;
	/**
	 * Keeps the field models in definition order until endForm, so the form explorer can be
	 * inserted at the front before anything is added to the form.
	 */
	private Vector formComponents;
	/**
	 * Captions of the open field's items; beginField creates it and endField turns it into the
	 * ItemCaptions array.
	 */
	private Vector currentItemCaptions;
	private Vector currentSegmentData = null ;
	/**
	 * Non-null only between beginField and endField; endField clears it, which lets the next
	 * beginField proceed instead of throwing.
	 */
	private PersistenceLookup currentLookup;
	/**
	 * Set once any ExplorerLabel component is built, and reset by each beginForm.
	 */
	private boolean addFormExplorer;
	/**
	 * Only assigned for archived forms, so getFormId reports the id of the last archived form
	 * seen.
	 */
	private int formId;
	private boolean isArchived;
	
	/**
	 * Caches the UIFactory of the current display manager; every form and component this builder
	 * makes comes from it.
	 */
	public FormBuilder() {
		uiFactory = Application.getDisplayManager().getUIFactory();
	}

	/**
	 * Builds one explorer button per page and, when needed, a title page, then inserts them at the
	 * head of formComponents. A probe button is built first; if its native peer is an
	 * UnsupportedPeer, the method returns and leaves formComponents untouched.
	 */
	private void setupFormExplorer() {
		// -2: explorer button component type
		ComponentBuilder explorerButtonBuilder = new ComponentBuilder(-2);
		explorerButtonBuilder.setLinkedPageIndex(0);
		explorerButtonBuilder.setExplorerLabelIds(new Vector());
		if (explorerButtonBuilder.buildComponent(uiFactory).getNativePeer() instanceof UnsupportedPeer) return;
		
		Vector buttons = new Vector();
		// Is 2 when the list is empty or does not open with a PageBreak, which reserves page 1 for
		// a generated title page, and 1 otherwise. For example, [Label, PageBreak] gives 2 and
		// [PageBreak, Label] gives 1.
		int pageIndex = 1+(formComponents.size()==0||!(formComponents.elementAt(0) instanceof PageBreakModel)?1:0);
		int pageCaptionIndex = 1;
		Vector explorerLabelIds = null;
		PageBreakModel titlePageBreak = null;

		if (pageIndex == 2) {
			// create title page only when the first component isn't a PageBreak
			// 10: page break component type
			ComponentBuilder pageBreakBuilder = new ComponentBuilder(10);
			// The generated title page break gets id "-1" and the form's name as caption, and its
			// button links to page 1.
			pageBreakBuilder.setId("-1");
			pageBreakBuilder.setCaption(formUnderConstruction.getName());
			titlePageBreak = (PageBreakModel)pageBreakBuilder.buildComponent(uiFactory);
			
			//add explorer button for title page
			explorerButtonBuilder = new ComponentBuilder(-2);
			explorerButtonBuilder.setCaption(formUnderConstruction.getName());			
			explorerButtonBuilder.setLinkedPageIndex(1);
			buttons.addElement((ExplorerButtonModel)explorerButtonBuilder.buildComponent(uiFactory));
			
		}
		// Each PageBreak closes the previous page's button, if labels were being collected, and
		// opens a new one. The new button's caption is the running page number and its link is the
		// running page index. For example, [PageBreak, Label A, PageBreak, Label B] gives button
		// "1" to page 1 with [A] and button "2" to page 2 with [B].
		for (int i=0; i<formComponents.size(); i++) {
			Object o = formComponents.elementAt(i);
			if (o instanceof PageBreakModel) {
				if (explorerLabelIds != null) {
					explorerButtonBuilder.setExplorerLabelIds(explorerLabelIds);
					buttons.addElement(explorerButtonBuilder.buildComponent(uiFactory));
				}
				explorerButtonBuilder = new ComponentBuilder(-2);
				explorerButtonBuilder.setCaption(""+(pageCaptionIndex));
				explorerButtonBuilder.setLinkedPageIndex(pageIndex);				
				explorerLabelIds = new Vector();
				pageIndex++;
				pageCaptionIndex++;
			}
			else if (o instanceof ExplorerLabelModel) {
				if (explorerLabelIds != null) {
					explorerLabelIds.addElement(((ExplorerLabelModel)o).getId());
				}
				else {
					Vector labelIds = new Vector();
					labelIds.addElement(((ExplorerLabelModel)o).getId());
					explorerButtonBuilder.setExplorerLabelIds(labelIds); // fail-safe
					Application.log(900, "Encountered ExplorerLabel before PageBreak whilst creating Form Explorer.", null);
				}
			}
		}
		// Closes the last page's button, which the loop leaves open.
		if (explorerLabelIds != null) {
			explorerButtonBuilder.setExplorerLabelIds(explorerLabelIds);
			buttons.addElement(explorerButtonBuilder.buildComponent(uiFactory));
		}
		// The title PageBreak goes after all buttons, so the list starts with the buttons, then
		// the title page, then the original components.
		if (titlePageBreak != null) {
			buttons.addElement(titlePageBreak);
		}
		// insert the explorer at the first position
		for (int i=0; i<buttons.size(); i++) {
			formComponents.insertElementAt(buttons.elementAt(i), i);
		}
	}

	/**
	 * Stages one field's attributes in a fresh currentLookup. Optional attributes are copied only
	 * when present, so the component sees absent keys for the rest. Must be followed by endField
	 * before the next beginField.
	 */
	public final void beginField(Attributes attrs) {
		if (isArchived) {
			return;
		} // if
		if (currentLookup != null) {
			throw new IllegalStateException("UIFactory: already contructing component");
		}

		currentLookup = new PersistenceLookup();
		
		currentLookup.putInt("TypeId", attrs.getInt(KEY_TYPE_ID));
		currentLookup.putString("Id", attrs.getValue(KEY_FIELD_ID)); 
		currentLookup.putString("Caption", attrs.getValue(KEY_CAPTION)); 
		currentLookup.putBoolean("ShowCaption", attrs.getBoolean(KEY_CAPTION_SHOW)); 

		currentItemCaptions = new Vector();

		if (attrs.hasKey(GALLERY)) {
			boolean val = attrs.getBoolean(GALLERY);
			currentLookup.putBoolean("Gallery", val);
		}

		if (attrs.hasKey(ANNOTATE)) {
			boolean val = attrs.getBoolean(ANNOTATE);
			currentLookup.putBoolean("Annotate", val);
		}

		if (attrs.hasKey(KEY_HIDDEN)) {
			boolean isHidden = attrs.getBoolean(KEY_HIDDEN);
			// For example, HiddenField=true with a non-empty expression stores Hidden=false plus
			// the expression; with no expression, Hidden stays true and HiddenExpression is stored
			// as whatever was read.
			String hiddenExpression = attrs.getValue(KEY_HIDDEN_EXPRESSION_TRANSLATED_UNIQUE_NAME);
			if (hiddenExpression == null || hiddenExpression.length() == 0) {
				hiddenExpression = attrs.getValue(KEY_HIDDEN_EXPRESSION_TRANSLATED);
			}
			if (hiddenExpression != null && hiddenExpression.length() > 0) {
				// the expression decides visibility, so the static flag is dropped
				isHidden = false; 
			}
			currentLookup.putBoolean("Hidden", isHidden);
			currentLookup.putString("HiddenExpression", hiddenExpression);
		}
		if (attrs.hasKey(KEY_REQUIRED)) {
			boolean isRequired = attrs.getBoolean(KEY_REQUIRED); // set the required flag here and adjust it to false later if needed
			String requiredExpression = attrs.getValue(KEY_REQUIRED_EXPRESSION_TRANSLATED_UNIQUE_NAME);
			if (requiredExpression == null || requiredExpression.length() == 0) {
				requiredExpression = attrs.getValue(KEY_REQUIRED_EXPRESSION_TRANSLATED);
			}
			// Same rule as Hidden: a non-empty expression turns the static Required flag off.
			// RequiredExpression is stored whenever one was found, even an empty one.
			if (requiredExpression != null && requiredExpression.length() != 0) {
				isRequired = false; 
			}
			currentLookup.putBoolean("Required", isRequired);
			if (requiredExpression != null) {
				currentLookup.putString("RequiredExpression", requiredExpression);
			}
		}
		if (attrs.hasKey(KEY_VALUE_DEFAULT)) {
			String def = attrs.getValue(KEY_VALUE_DEFAULT);
			def.length();
			currentLookup.putString("Default", def);
		}
		if (attrs.hasKey(KEY_EXPRESSION)) {
			String expression = attrs.getValue(KEY_EXPRESSION);
			// Only an Expression that begins with "=" is taken, and the lookup receives its
			// translated form, not the raw text.
			if (expression != null && expression.startsWith("=")) {
				String translatedExpression = attrs.getValue(KEY_EXPRESSION_TRANSLATED_UNIQUE_NAME);
				if (translatedExpression == null || translatedExpression.length() == 0) {
					translatedExpression = attrs.getValue(KEY_EXPRESSION_TRANSLATED);
				}
				currentLookup.putString("Expression", translatedExpression);
			}
		}
		if (attrs.hasKey(KEY_READ_ONLY)) {
			currentLookup.putBoolean("ReadOnly", attrs.getBoolean(KEY_READ_ONLY));
		}
		if (attrs.hasKey(KEY_MIN)) {
			currentLookup.putString("Min", attrs.getValue(KEY_MIN));
		}
		if (attrs.hasKey(KEY_MAX)) {
			currentLookup.putString("Max", attrs.getValue(KEY_MAX));
		}
		if (attrs.hasKey(KEY_MUID)) {
			String muid = attrs.getValue(KEY_MUID);
			// A UserImageId of "0" is not copied, so the lookup has no MUID entry for it.
			if (!"0".equals(muid)) {
				currentLookup.putString("MUID", muid);
			}
		}
		if (attrs.hasKey(KEY_MULTILINE)) {
			currentLookup.putBoolean("MultiLine", attrs.getBoolean(KEY_MULTILINE));
		}
		if (attrs.hasKey(KEY_REGEX_ID)) {
			currentLookup.putInt("RegexId", attrs.getInt(KEY_REGEX_ID));
		}

		if (attrs.hasKey(KEY_TARGET)) {
			currentLookup.putString("Target", attrs.getValue(KEY_TARGET));
		}
		if (attrs.hasKey(KEY_SUBFORM_ID)) {
			currentLookup.putInt("Form", attrs.getInt(KEY_SUBFORM_ID));
		}
		if (attrs.hasKey(KEY_SUMMARY_1) || attrs. hasKey (KEY_SUMMARY_2) || attrs. hasKey (KEY_SUMMARY_3)) {
			// The slots keep the order summary 1, 2, 3, whichever of them were actually present.
			int[] summaryIds = new int[3]; 
			summaryIds[0] = attrs.getInt(KEY_SUMMARY_1);
			summaryIds[1] = attrs.getInt(KEY_SUMMARY_2);
			summaryIds[2] = attrs.getInt(KEY_SUMMARY_3);
			currentLookup.putIntArray("SummaryFieldIDs", summaryIds);
		}
		
		if (attrs.hasKey(KEY_ALIGNMENT)) {
			currentLookup.putInt("Align", attrs.getInt(KEY_ALIGNMENT));
		}
		if (attrs.hasKey(KEY_BG_COLOUR)) {
			String bg = attrs.getValue(KEY_BG_COLOUR);
			currentLookup.putString("Bg", bg);
		}
		if (attrs.hasKey(KEY_LINKED_FIELD)) {
			currentLookup.putString("Field", attrs.getValue(KEY_LINKED_FIELD));
		}
		if (attrs.hasKey(KEY_LINKED_PARENT)) {
			currentLookup.putString("ParentCaption", attrs.getValue(KEY_LINKED_PARENT));
		}
		if (attrs.hasKey(KEY_TAG_ID)) {
			currentLookup.putInt("TagId", attrs.getInt(KEY_TAG_ID));
		}
		if (attrs.hasKey(UNIQUE_NAME)) {
			attrs.getValue(UNIQUE_NAME);
			currentLookup.putString("UniqueName", attrs.getValue(UNIQUE_NAME)); 
		}
		if (attrs.hasKey(XML_CODE)) {
			attrs.getValue(XML_CODE);
			currentLookup.putString("XMLEncodeName", attrs.getValue(XML_CODE)); 
		}

		// size is used as alignment when no alignment is given
		if (attrs.hasKey(KEY_SIZE_FIELD) && !attrs.hasKey(KEY_ALIGNMENT)) {
			currentLookup.putInt("Align", attrs.getInt(KEY_SIZE_FIELD));
		}

		if (attrs.hasKey(KEY_MUST_CHANGE) && !attrs.hasKey(KEY_LINKED_PARENT)) {
			currentLookup.putBoolean("ParentCaption", attrs.getBoolean(KEY_MUST_CHANGE));
		}
		
	}

	/**
	 * Appends one item caption to the open field; it relies on beginField having created
	 * currentItemCaptions.
	 */
	public final void beginFieldItem(Attributes attrs) {
		if (isArchived) {
			return;
		} // if
		
		String caption = attrs.getValue("Caption"); 
		currentItemCaptions.addElement(caption);
	}

	/**
	 * Resets addFormExplorer and reads Sys_Archived first. An archived form only records
	 * UserFormId and creates nothing, so endForm returns null when no other form is open.
	 * Otherwise it throws if the previous form was not ended, creates the form and copies its
	 * header attributes; AllowSaveToDrafts defaults to true when absent.
	 */
	public final void beginForm(Attributes attrs) {
		addFormExplorer = false;
		isArchived = attrs.getBoolean("Sys_Archived");
		if (isArchived) {
			formId = attrs.getInt("UserFormId");
		} else {
			if (formUnderConstruction != null) {
				throw new IllegalStateException("UIFactory: already constructing form");
			} // if
			formUnderConstruction = uiFactory.createForm();

			formUnderConstruction.setName(attrs.getValue("Name"));
			formUnderConstruction.setId(attrs.getInt("UserFormId"));
			formUnderConstruction.setLocationAware(attrs.getBoolean("LocationAware"));
			formUnderConstruction.setCustomerId(attrs.getValue("CustomerId"));
			formUnderConstruction.setRevision(attrs.getInt("CurrentRevision"));
			formUnderConstruction.setAutoUpload(attrs.getBoolean("AutoUpload"));
			formUnderConstruction.setUniqueNameFormulas(attrs.getBoolean("UniqueNameFormulas"));
			formUnderConstruction.setAllowSaveToDrafts(attrs.getBoolean("AllowSaveToDrafts", true));
			formUnderConstruction.setHidden(attrs.getBoolean("Hidden"));

			formComponents = new Vector();
		}
	}

	/**
	 * Turns the staged lookup into a component, appends it to formComponents, records the
	 * form-level flags the component implies, then clears the field state.
	 */
	public final void endField() {
		if (isArchived) {
			return;
		} // if
		
		// If the field is required and has no default value, a blank item needs to be inserted
		boolean isRequired = currentLookup.getBoolean("Required"); 
		boolean isMandatory = isRequired || currentLookup.getString("RequiredExpression").length() > 0;
		boolean hasDefaultValue = currentLookup.getString("Default").length() > 0;
		// For example, Required=true with no Default and items Yes and No gives ItemCaptions ["",
		// "Yes", "No"]; with a Default, the list stays ["Yes", "No"].
		if (isMandatory && !hasDefaultValue) {
			currentItemCaptions.insertElementAt("", 0);
		}
		String[] itemCaptions = new String[currentItemCaptions.size()];
		for (int i = 0; i < itemCaptions.length; i++) {
			itemCaptions[i] = (String) currentItemCaptions.elementAt(i);
		}
		currentLookup.putStringArray("ItemCaptions", itemCaptions); 
		
		PersistableComponentDefinition persistableComponentDefinition = new PersistableComponentDefinition(currentLookup);
		ComponentModel component = uiFactory.createComponent(persistableComponentDefinition);
		// The component is created before the segments are parsed, and only the definition is
		// rebuilt afterwards, so the isSupported check below sees the Segments entry.
		if (component instanceof SegmentModel) {
			String segmentInfo = ((SegmentModel)component).getDefaultValue() ;
			if (segmentInfo != null) {
				segmentInfo = Utils.unencode(segmentInfo);
				parseSegmentInfo(segmentInfo);
				persistableComponentDefinition = new PersistableComponentDefinition(currentLookup);
			}
		}	
		formComponents.addElement(component);
		if (component instanceof SubformComponentModel) {
			formUnderConstruction.setHasSubForm(true);
		}
		if (component instanceof ExplorerLabelModel) {
			addFormExplorer = true;
		}
		if (!uiFactory.isSupported(persistableComponentDefinition, component)) {
			// Found unsupported element
			formUnderConstruction.setContainsUnsupported();
			// If it's required, make the form unusable
			if (component instanceof ComponentWithRequiredProperty && ((ComponentWithRequiredProperty)component).isRequired()) {
				formUnderConstruction.makeUnusable();
			}
		}
		// Clearing the staged state lets the next beginField start; left set, it would make
		// beginField throw.
		currentLookup = null;
		currentItemCaptions = null;
	}

	public final void endFieldItem() {
	}

	/**
	 * Inserts the explorer first when an ExplorerLabel was seen, then adds the collected
	 * components to the form in list order. Clearing formUnderConstruction lets the next beginForm
	 * start.
	 */
	public final Form endForm() {
		if (formUnderConstruction != null) {
			if (addFormExplorer) {
				try {
				setupFormExplorer();
				}
				catch (Throwable t) {
					// the form is still built without the explorer
				}
			}
			Enumeration e = formComponents.elements();
			while (e.hasMoreElements()) {
				ComponentModel component = (ComponentModel)e.nextElement();
				formUnderConstruction.add(component);
			}
		}
		Form form = formUnderConstruction;
		formUnderConstruction = null;
		return form;
	}

	/**
	 * Returns the id recorded by the last archived beginForm; non-archived forms do not set it.
	 */
	public final int getFormId() {
		return formId;
	}
	
	public final boolean isArchived() {
		return isArchived;
	}

	
	/**
	 * Parses the segment data and stores each segment, externalised as a string,
	 * in the component currently under construction.
	 */
	public void parseSegmentInfo(String data)
	{
		// Must run while a field is open, since the result is written into currentLookup. Each
		// parsed entry is a SegmentDataInfo externalised to a string, kept in parse order; a null
		// or empty parse stores nothing.
		currentSegmentData = Application.getDisplayManager().parseTheSegment(data);
		if(currentSegmentData != null && currentSegmentData.size() > 0)
		{
			String[] arr= new String[currentSegmentData.size()];
			for (int i = 0;i < currentSegmentData.size(); i++)
			{
				SegmentDataInfo sinfo = (SegmentDataInfo)currentSegmentData.elementAt(i);
				arr[i] = sinfo.externaliseAsString();
			}
			currentLookup.putStringArray("Segments", arr);
		}
	}
	
	/** Converts a persistent structure into the corresponding form. */
	public final Form readForm(int id, String name, boolean isLocationAware, boolean isSubForm, boolean hasSubForm, boolean autoUpload, boolean allowSaveToDrafts, boolean uniqueNameFormulas, boolean isHidden, PersistenceLookup formData, String customerId) {
		// Update notifications stay blocked while the form and its components are put together,
		// and are re-enabled just before returning.
		ObservableComponentHelper.setBlockUpdateNotifications(true);
		Form form = uiFactory.createForm();
		form.setId(id);
		form.setName(name);
		form.setLocationAware(isLocationAware);
		form.setCustomerId(customerId);
		form.setSubForm(isSubForm);
		form.setHasSubForm(hasSubForm);
		form.setAutoUpload(autoUpload);
		form.setAllowSaveToDrafts(allowSaveToDrafts);
		form.setUniqueNameFormulas(uniqueNameFormulas);
		form.setHidden(isHidden);
		
		// persisted unsupported and unusable states are only restored outside of a sync
		if (!WMSyncManager.isSyncing()) {
			boolean hasUnsupported = formData.getBoolean("ContainsUnsupported");
			boolean isUnusable = formData.getBoolean("Unusable");
			if (hasUnsupported) {
				form.setContainsUnsupported();
			}
			if (isUnusable) {
				form.makeUnusable();
			}
		}

		PersistenceLookup[] componentLookups = formData.getPersistenceLookupArray("Components");

		if (WMSyncManager.isSyncing()) {
			WMSyncManager.isUploading();
		}	
		// Components are added in stored order. During a sync, createComponentModelOnly builds
		// them; otherwise createComponent is used, as in endField.
		for (int i=0; i<componentLookups.length; i++) {
			ComponentModel component = null;
			if (WMSyncManager.isSyncing()) {
				component = uiFactory.createComponentModelOnly(new PersistableComponentDefinition(componentLookups[i]));
			} else {
				component = uiFactory.createComponent(new PersistableComponentDefinition(componentLookups[i]));
			} 
			form.add(component);
		}

		ObservableComponentHelper.setBlockUpdateNotifications(false);
		return form;
	}
}
