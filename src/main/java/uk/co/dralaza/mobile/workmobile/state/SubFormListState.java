/*
 * Builds and caches a filterable list screen for one subform's records, and keeps a map from each
 * list item to the record it shows so that actions can be resolved back to record details. The
 * screen is built lazily on the first getScreen call and then reused. When the listener receives a
 * user action, it first copies the screen's filter settings into the shared component data and
 * then hands the action to the application. The class is abstract.
 */
package uk.co.dralaza.mobile.workmobile.state;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.components.SubformComponentModel;
import uk.co.dralaza.mobile.state.State;
import uk.co.dralaza.mobile.state.StateManager;
import uk.co.dralaza.mobile.ui.FilteredItemListScreen;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.ItemListScreen;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.Screen;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.ui.UserActionListener;
import uk.co.dralaza.mobile.ui.UserActionSource;
import uk.co.dralaza.mobile.workmobile.FormDetailsDataObject;
import uk.co.dralaza.mobile.workmobile.OpenRecordAction;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.WorkingCopySubFormData;

public abstract class SubFormListState extends State
{
  /**
   * Stays null until getScreen first builds the screen; saveFilterSettings relies on that null
   * check.
   */
  private FilteredItemListScreen list;
  /**
   * Keys are the list items added in createScreen and values are their FormDetailsDataObject, so
   * the map is empty until the screen exists.
   */
  private final Hashtable recordLookup = new Hashtable();
  private final WorkingCopySubFormData.ComponentData data;

  public SubFormListState (WorkingCopySubFormData.ComponentData data, StateManager stateManager)
  {
    super (stateManager, "");
    this.data = data;
  }

  protected FilteredItemListScreen createScreen ()
  {
    FilteredItemListScreen screen = Application.getDisplayManager().getUIFactory ().createFilteredItemListScreen();
    screen.setTitle (getSubFormControl().getCaption());
    screen.setTitleImageFilename("form.png");

    screen.setClosable (false);

    // Sorting happens before the loop, so items are added to the screen in sorted order.
    data.sortRecords ();

    for (Enumeration records = data.subFormRecords(); records.hasMoreElements ();)
    {
      FormDetailsDataObject formDetails = (FormDetailsDataObject) records.nextElement();
      String caption = formDetails.getSummary();
      if (formDetails.isAutosave())
      {
        // An autosaved record's summary is inserted into the localized autosave message template
        // instead of being shown bare.
        caption = TextHelper.formatMessage(Application.getText("APP_AUTOSAVE_FORM_SUMMARY"), caption);
      }
      ItemListScreen.Item item = screen.addItem(caption, "form.png", new OpenRecordAction(formDetails.getFormId(), formDetails.getId(), 0), true, formDetails.tags());
      recordLookup.put (item, formDetails);
    }

    // The add command needs an editable component outside the sent folder, while the multi-item
    // delete action depends only on not being in the sent folder.
    if(data.getComponent().isMobileUserEditable() && !MainMenuScreen.inSentFolder())
    {
    	screen.addScreenCommand (ScreenCommands.SUB_FORM_ADD);
    }

    if(!MainMenuScreen.inSentFolder())
    {
    	screen.addMultipleItemsAction (ScreenCommands.ACTION_DELETE, ScreenCommands.DELETE);
    }

    // Set Edit caption to something sensible
    screen.setSelectItemTitle(Application.getText("COMMON_EDIT"));

    screen.setAllowMultipleItemActions(true);
    screen.setShowTags(true);
    screen.setUserActionListener (getUserActionListener());

    // Reapplying previously saved settings before refreshFilteredList means a rebuilt screen opens
    // with the same filter the user last had.
    screen.applyFilterSettings(getData().getSavedFilterSettings());

    screen.refreshFilteredList();

    return screen;
  }

  /**
   * Scans every stored record and returns the first whose id equals the action's record ID, or
   * null if none matches or the screen has not been built yet.
   */
  protected final FormDetailsDataObject getRecordDetails (OpenRecordAction action)
  {
    for( Enumeration records = recordLookup.elements(); records.hasMoreElements(); )
    {
      FormDetailsDataObject formDetails = (FormDetailsDataObject) records.nextElement();
      if (formDetails.getId () == action.getRecordID())
        return formDetails;
    }
    return null;
  }

  protected final FormDetailsDataObject getItemDetails (ItemListScreen.Item item)
  {
    return (FormDetailsDataObject) recordLookup.get (item);
  }

  protected WorkingCopySubFormData.ComponentData getData ()
  {
    return data;
  }

  public Form getParentForm()
  {
    return data.getParentForm();
  }

  @Override
  public Screen getScreen ()
  {
    if (list==null)
      list = createScreen();
    return list;
  }

  public Form getSubForm()
  {
    return data.getSubForm();
  }

  public SubformComponentModel getSubFormControl()
  {
    return data.getComponent();
  }

  protected void saveFilterSettings()
  {
    // This does nothing before the screen exists, so the stored settings stay unchanged.
    if(list != null)
    {
      getData().setSavedFilterSettings(list.getFilterSettings());
    }
  }

  protected class SubFormUserActionListenerImpl implements UserActionListener
  {

    @Override
    public boolean isBusy ()
    {
      // Always reports not busy, so actions are never held back by this listener.
      return false;
    }

    @Override
    public void userAction (UserAction action, UserActionSource source)
    {
      // The filter is stored before the action is processed, so it is already in the component
      // data whatever the action does next.
      saveFilterSettings();

      WorkMobile.getApplication ().processSubformAction(action);
    }
  }
}
