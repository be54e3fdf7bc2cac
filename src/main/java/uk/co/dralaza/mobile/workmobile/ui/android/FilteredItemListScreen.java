/*
 * Shows the Android form of a filtered item list: a header, an item-count label and a ListView
 * filled from the superclass's filtered items. Rows are rebuilt on the UI thread with priority-1
 * items moved to the top, and reorderedItems is kept in the same order as the adapter so a clicked
 * row position maps back to an index in itemList. Menu commands are installed on the main activity
 * and handled in selected(), which opens the filter, sort or tag dialogs; each dialog changes
 * filters, sort settings or item tags and then refreshes the list. The views and adapter only
 * exist after prepare(), so list refreshes before then update only the superclass state;
 * unprepare() drops the peer so the next prepare() inflates it again.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import uk.co.dralaza.mobile.android.utils.VectorAdapter;
import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.audio.FormAudioManager;
import uk.co.dralaza.mobile.tagging.Tag;
import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.ui.MenuScreen;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.userproperties.UserPropertyLookup;
import uk.co.dralaza.mobile.userproperties.UserPropertyManager;
import uk.co.dralaza.mobile.workmobile.FormCopier;
import uk.co.dralaza.mobile.workmobile.NonSyncNotifier;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.IconFactory;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.android.WorkMobileActivity;
import uk.co.dralaza.mobile.workmobile.ui.android.components.TextFieldListener;

/**
 * Receives menu picks through CommandListener.selected() and list row taps through
 * OnItemClickListener.onItemClick().
 */
final class FilteredItemListScreen extends uk.co.dralaza.mobile.ui.FilteredItemListScreen
  implements CommandListener, OnItemClickListener
{
  /**
   * Scaled by the display density in showFilterDialog; for example a density of 1.5 gives (int)
   * 7.5 = 7 px.
   */
  private static final int SEARCH_BAR_PADDING_PX = 5;

  private final ApplicationWrapper app;
  /**
   * Every dialog and every view inside a dialog is built with this context rather than the
   * activity directly.
   */
  private final Context dialogContext;
  private final LayoutInflater inflater;
  private View peer;
  private TextView itemCountsLabel;
  private ListView list;
  /**
   * Holds the tag caption lookup edited in the tag rows; it is saved when the filter or tag dialog
   * is dismissed.
   */
  private final UserPropertyManager propertyManager = WorkMobile.getApplication().getPropertyManager();
  private ItemListAdapter listAdapter;
  /**
   * Mirrors the adapter's row order, so onItemClick can index it by the clicked list position.
   */
  Vector reorderedItems = new Vector();
  /**
   * Row restored by prepare(); set when an item is opened and reset to 0 by BACK, by the OK
   * buttons of the filter and sort dialogs, and by the tag-clear button.
   */
  int scrollPosition = 0;
  /**
   * Stops prepare() registering another displayed listener each time the peer is rebuilt after
   * unprepare().
   */
  private boolean displayedListenerAdded = false;

  public FilteredItemListScreen(final ApplicationWrapper app)
  {
    this.app = app;
    // Older Android versions need an explicitly dialog-themed context
    dialogContext = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) ?
                      new ContextThemeWrapper(app.getMainActivity(),
                        android.R.style.Theme_Dialog) :
                      app.getMainActivity();
    inflater = (LayoutInflater)
      app.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Constructing the screen resets shared state held elsewhere: the pending-recording flag, the
    // keyboard block, the current form info and the copy flag.
    FormAudioManager.getInstance().clearRecordingTakingPlaceWhenCallMade();
    uk.co.dralaza.mobile.ui.DisplayManager.setUltimateBlockKeyboard(false);

    NonSyncNotifier.getInstance().resetCurrentFormInfo();
    FormCopier.getInstance().inCopy = false;
  }

  /**
   * Builds the menu in display order: BACK when the screen has one, then the screen and item
   * commands passed through the adapter, then the filter command, then select all/none when
   * multiple item actions are allowed.
   */
  private void buildCommands()
  {
    final WorkMobileActivity mainActivity = app.getMainActivity();

    final Vector commands = new Vector();

    if (getHasBack()) {
      commands.add(ScreenCommands.BACK);
    }

    final VectorAdapter commandsAdapter = new VectorAdapter(commands);
    commandsAdapter.addAll(screenCommands());
    commandsAdapter.addAll(itemCommands());

    commands.add(ScreenCommands.OPEN_FILTER_SUB_MENU);

    if (getAllowMultipleItemActions()) {
      commands.add(ScreenCommands.SELECT_ALL);
      commands.add(ScreenCommands.SELECT_NONE);
    }

    if (commands.size() > 0) {
      mainActivity.setCommands(commands);
    } else {
      mainActivity.clearCommands();
    }

    // Set on every rebuild so menu picks reach selected() on this screen.
    mainActivity.setCommandListener(this);
  }

  /**
   * Inflates one row per tag, in Tag.getAllTags() order, with the tag's colour and an editable
   * caption bound to the lookup; callers find each row's checkbox by child index, so their own tag
   * loops must use the same order.
   */
  private LinearLayout createTagList(final UserPropertyLookup lookup)
  {
    final LinearLayout layout = new LinearLayout(app.getMainActivity());
    layout.setOrientation(LinearLayout.VERTICAL);

    for (final Enumeration e = Tag.getAllTags(); e.hasMoreElements();) {
      final Tag tag = (Tag) e.nextElement();
      final View itemView = inflater.inflate(R.layout.filter_dialog_item, null);
      itemView.findViewById(R.id.filter_dialog_item_colour_block)
        .setBackgroundColor(tag.getColourHint());
      final EditText caption =
        (EditText) itemView.findViewById(R.id.filter_dialog_item_caption);
      caption.setSingleLine(true);
      caption.setText(lookup.get(tag.getCaptionPropertyName()));
      caption.addTextChangedListener(new TextWatcher()
      {
        @Override
        public void afterTextChanged(final Editable s)
        {
          // Writes the whole caption into the lookup on every edit; it reaches storage only when a
          // dialog's dismiss listener saves the lookup.
          lookup.put(tag.getCaptionPropertyName(), caption.getText().toString());
        }

        @Override
        public void beforeTextChanged(final CharSequence s,
                                      final int start,
                                      final int count,
                                      final int after)
        {
          ; // Do nothing
        }

        @Override
        public void onTextChanged(final CharSequence s,
                                  final int start,
                                  final int before,
                                  final int count)
        {
          ; // Do nothing
        }
      });
      layout.addView(itemView);
    }

    return layout;
  }

  /**
   * Converts a position in the filtered list to the matching position in the full item list via
   * the Item overload.
   */
  private int getItemIdx(final int filteredItemIdx)
  {
    return getItemIdx(getFilteredItem(filteredItemIdx));
  }

  /**
   * Same conversion as above, but starting from the priority-reordered order that the adapter
   * shows.
   */
  private int getReorderedItemIdx(final int reorderedItemIdx)
  {
    return getItemIdx(getReorderedItem(reorderedItemIdx));
  }

  /**
   * Changes to the tag checkboxes go straight into the tag filter; search edits go through the
   * TextFieldListener's runnable, which sets the search string and refreshes the list.
   */
  private void showFilterDialog()
  {
    final AlertDialog.Builder builder =
      new AlertDialog.Builder(dialogContext);
    builder.setTitle(Application.getText("APP_FILTERS"));
    final LinearLayout outerLayout = new LinearLayout(dialogContext);
    outerLayout.setOrientation(LinearLayout.VERTICAL);

    final LinearLayout searchLayout = new LinearLayout(dialogContext);
    final float density = dialogContext.getResources().getDisplayMetrics().density;
    final int searchPadding = (int) (SEARCH_BAR_PADDING_PX * density);
    searchLayout.setPadding(searchPadding,
                            searchPadding,
                            searchPadding,
                            searchPadding);
    searchLayout.setOrientation(LinearLayout.HORIZONTAL);
    final TextView searchLabel = new TextView(dialogContext);
    searchLabel.setText(Application.getText("COMMON_SEARCH"));
    searchLabel.setPadding(0, 0, searchPadding, 0);
    searchLayout.addView(searchLabel,
      new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT));
    final EditText searchField = new EditText(dialogContext);
    searchField.setSingleLine(true);
    final CaptionFilter captionFilter = getCaptionFilter();
    searchField.setText(captionFilter.getSearchString());
    // Each button handler calls triggerNotificationIfPending first, so a search edit not yet
    // passed to the runnable is handled before the button's own work.
    final TextFieldListener listener = new TextFieldListener(searchField,
      null,
      new Runnable()
      {
        @Override
        public void run()
        {
          captionFilter.setSearchString(searchField.getText().toString());
          refreshFilteredList();
        }
      });
    listener.attachListener();
    // A width of 0 with weight 1 makes the field fill the row space left after the label.
    searchLayout.addView(searchField,
                         new LinearLayout.LayoutParams(0,
                                                       LayoutParams.WRAP_CONTENT,
                                                       1));
    outerLayout.addView(searchLayout,
      new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                    LayoutParams.WRAP_CONTENT));

    final LinearLayout layout =
      createTagList(propertyManager.getUserPropertyLookup());

    final TagFilter tagFilter = getTagFilter();

    // Counts rows in step with the tag loop; row i of createTagList belongs to the i-th tag from
    // the same enumeration.
    int i = 0;

    for (final Enumeration e = Tag.getAllTags(); e.hasMoreElements();) {
      final Tag tag = (Tag) e.nextElement();
      final View itemView = layout.getChildAt(i);
      final CheckBox checkbox =
        (CheckBox) itemView.findViewById(R.id.filter_dialog_item_checkbox);

      // Starts from whether the filter holds the tag; toggling updates the filter immediately, not
      // on OK.
      checkbox.setChecked(tagFilter.includesTag(tag));
      checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView,
                                     final boolean isChecked)
        {
          if (isChecked) {
            tagFilter.addTag(tag);
          } else {
            tagFilter.removeTag(tag);
          }
        }
      });
      ++i;
    }
    outerLayout.addView(layout);

    final ScrollView scrollView = new ScrollView(dialogContext);
    scrollView.addView(outerLayout);
    builder.setView(scrollView);

    builder.setPositiveButton(Application.getText("COMMON_OK"),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
          // The filtered content has changed, so the saved row would no longer point at the same
          // item.
          scrollPosition = 0;
          dialog.dismiss();
          listener.triggerNotificationIfPending();
          refreshFilteredList();
        }
      });

    builder.setNegativeButton(Application.getText("APP_FILTERS_CLEAR"),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
          // The pending search is handled before clearAllFilters so that it is not applied after
          // the clear.
          listener.triggerNotificationIfPending();
          clearAllFilters();
          refreshFilteredList();
        }
      });

    final AlertDialog alert = builder.create();
    alert.setOnShowListener(new OnShowListener()
    {
      @Override
      public void onShow(final DialogInterface dialog)
      {
        // Opens the dialog at its top rather than at a focused field further down.
        scrollView.scrollTo(0, 0);
      }
    });

    alert.setOnDismissListener(new OnDismissListener()
    {
      @Override
      public void onDismiss(final DialogInterface dialog)
      {
        // Runs on any dismissal, covering both buttons and the back key, so caption edits from the
        // tag rows are saved.
        propertyManager.saveUserPropertyLookup();
      }
    });
    alert.show();

    // Avoids focus being set on first property caption field
    // when first opening dialog
    layout.setFocusable(true);
    layout.setFocusableInTouchMode(true);
    layout.requestFocus();
  }

  /**
   * Picking a radio button sets the primary sort field at once, and the checkbox sets the reverse
   * flag at once; OK then applies the settings, sorts and rebuilds the list.
   */
  private void showSortDialog()
  {
    final AlertDialog.Builder builder =
      new AlertDialog.Builder(dialogContext);
    builder.setTitle(Application.getText("APP_SORT_CHOOSE_FIELD"));
    final LinearLayout layout = new LinearLayout(dialogContext);
    layout.setOrientation(LinearLayout.VERTICAL);

    final RadioGroup radioGroup = new RadioGroup(dialogContext);
    radioGroup.setOrientation(RadioGroup.VERTICAL);

    final String primarySortFieldName = getPrimarySortFieldName();

    for (final Enumeration e = sortFieldNames(); e.hasMoreElements();) {
      final String sortFieldName = (String) e.nextElement();
      final RadioButton radioButton = new RadioButton(dialogContext);
      radioGroup.addView(radioButton);
      radioButton.setText(sortFieldName);
      if (sortFieldName == primarySortFieldName) {
        radioButton.setChecked(true);
      }
      radioButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(final CompoundButton sortButton,
                                     final boolean isChecked)
        {
          if (isChecked) {
            setPrimarySortFieldName(sortFieldName);
          }
        }
      });
    }
    layout.addView(radioGroup);

    final CheckBox reverseOrder = new CheckBox(dialogContext);
    reverseOrder.setText(Application.getText("APP_SORT_REVERSE_ORDER"));
    reverseOrder.setChecked(isSortOrderReversed());
    reverseOrder.setOnCheckedChangeListener(new OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(final CompoundButton buttonView,
                                   final boolean isChecked)
      {
        setSortOrderReversed(isChecked);
      }
    });
    layout.addView(reverseOrder);

    final ScrollView scrollView = new ScrollView(dialogContext);
    scrollView.addView(layout);
    builder.setView(scrollView);

    builder.setPositiveButton(Application.getText("COMMON_OK"),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
          scrollPosition = 0;
          // The settings are applied and the items sorted before the refresh, so the rebuilt rows
          // come out in the new order.
          applySortSettings(getSortSettings());
          sort();
          refreshFilteredList();
          dialog.dismiss();
        }
      });

    final AlertDialog alert = builder.create();
    alert.setOnShowListener(new OnShowListener()
    {
      @Override
      public void onShow(final DialogInterface dialog)
      {
        scrollView.scrollTo(0, 0);
      }
    });
    alert.show();
  }

  /**
   * Edits the tags of every selected item at once; the caller only opens it when at least one item
   * is selected.
   */
  private void showTagDialog()
  {
    final AlertDialog.Builder builder =
      new AlertDialog.Builder(dialogContext);
    builder.setTitle(Application.getText("APP_TAGS_CHOOSE"));

    final LinearLayout layout =
      createTagList(propertyManager.getUserPropertyLookup());

    final ScrollView scrollView = new ScrollView(dialogContext);
    scrollView.addView(layout);

    builder.setView(scrollView);

    int i = 0;

    for (final Enumeration e = Tag.getAllTags(); e.hasMoreElements();) {
      final Tag tag = (Tag) e.nextElement();
      final View itemView = layout.getChildAt(i);
      final CheckBox checkbox =
        (CheckBox) itemView.findViewById(R.id.filter_dialog_item_checkbox);

      // Counts the selected items that carry this tag; with 3 items selected and 1 tagged, the
      // count is 1 and the box starts checked.
      int matchingItemCount = 0;

      for (final Enumeration selectedItems = selectedItems();
           selectedItems.hasMoreElements();) {
        final Item item = (Item) selectedItems.nextElement();
        if (item.hasTag(tag)) {
          ++matchingItemCount;
        }
      }
      checkbox.setChecked(matchingItemCount > 0);

      // Checking adds the tag to all selected items and unchecking removes it from all of them,
      // even items that never had it.
      checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView,
                                     final boolean isChecked)
        {
          for (final Enumeration selectedItems = selectedItems();
               selectedItems.hasMoreElements();) {
            final Item item = (Item) selectedItems.nextElement();
            if (isChecked) {
              item.addTag(tag);
            } else {
              item.removeTag(tag);
            }
          }
        }
      });
      ++i;
    }

    builder.setPositiveButton(Application.getText("COMMON_OK"),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
          dialog.dismiss();
          refreshFilteredList();
        }
      });

    builder.setNegativeButton(Application.getText("APP_TAGS_CLEAR"),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
          // Clears every tag from each selected item, not only the tags listed in the dialog, and
          // then rebuilds the list.
          scrollPosition = 0;
          for (final Enumeration selectedItems = selectedItems();
               selectedItems.hasMoreElements();) {
            final Item item = (Item) selectedItems.nextElement();
            item.clearTags();
          }
          refreshFilteredList();
        }
      });

    final AlertDialog alert = builder.create();
    alert.setOnShowListener(new OnShowListener()
    {
      @Override
      public void onShow(final DialogInterface dialog)
      {
        scrollView.scrollTo(0, 0);
      }
    });
    alert.setOnDismissListener(new OnDismissListener()
    {
      @Override
      public void onDismiss(final DialogInterface dialog)
      {
        // Saves any caption edits made in the tag rows, whichever way the dialog is closed.
        propertyManager.saveUserPropertyLookup();
      }
    });
    alert.show();
  }

  /**
   * With 4 of 10 items passing the filters, the message gets the arguments {"4", "10"}; when the
   * screen has no items at all, the empty text is shown instead.
   */
  private void updateItemCountsLabel()
  {
    if (getItemCount() > 0) {
      itemCountsLabel
        .setText(TextHelper.formatMessage(Application.getText("APP_FILTERS_ITEM_COUNTS"),
                       new String[] {Integer.toString(getFilteredItemCount()),
                                     Integer.toString(getItemCount())}));
    } else {
      itemCountsLabel.setText(Application.getText("COMMON_LIST_EMPTY"));
    }
  }

  @Override
  public void clearSelection()
  {
    super.clearSelection();

    // The adapter is null until prepare(); when it exists, the notify redraws the row checkboxes
    // after the selection change.
    if (listAdapter != null) {
      listAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void onScreenCommandsChanged(final boolean hasBack)
  {
    buildCommands();
  }

  @Override
  public Item getItem(final int idx)
  {
    // Reads the unfiltered itemList, not the reordered rows.
    return (Item)itemList.elementAt(idx);
  }

  @Override
  public Object getPeer()
  {
    return peer;
  }

  public Item getReorderedItem(final int idx)
  {
    // Indexes the priority-reordered rows shown in the list, unlike getItem.
    return (Item)reorderedItems.elementAt(idx);
  }

  @Override
  public void onItemClick(final AdapterView<?> parent,
                          final View view,
                          final int position,
                          final long id)
  {
    // Ignored while the screen is running a task; any exception is logged with code 1000, not
    // thrown.
    try {
      if (getRunningState()) {
        return;
      }

      // The position is a row in the adapter, which matches reorderedItems, not itemList.
      final Item item = (Item)reorderedItems.elementAt(position);

      int idx = -1;

      // Finds the same object in itemList by identity; idx stays -1 when the item is not there,
      // and nothing then happens.
      for (int i = 0; i < itemList.size(); i++) {
        if (item == itemList.elementAt(i)) {
          idx = i;
          break;
        }
      }

      // A tap on the row's checkbox only changes selection; other taps open the item when it is
      // enabled.
      if (view instanceof CheckBox) {
        final CheckBox checkBox = (CheckBox) view;
        if (idx != -1) {
          setSelected(idx, checkBox.isChecked());
        }
        return;
      }

      if (item.isEnabled()) {
        // Saves the first visible row so prepare() can scroll back to it when the screen returns.
        scrollPosition = list.getFirstVisiblePosition();
        if (idx != -1) {
          handleItemCommand(idx, openItemCommand);
        }
      }
    }
    catch (final Exception ex) {
      Application.log(1000, ex.getMessage());
    }
  }

  @Override
  public void prepare()
  {
    // Builds the views only once per peer; later calls do nothing until unprepare() clears the
    // peer.
    if (peer == null) {

      peer = inflater.inflate(R.layout.item_list_screen, null);

      final View headerView = peer.findViewById(R.id.item_list_screen_header);

      final ImageView titleImageView =
        (ImageView) headerView.findViewById(R.id.item_list_screen_header_image);
      final int id = IconFactory.getResourceId(getTitleImageFilename());
      // A result of -1 means no resource matched, so the layout's default image stays.
      if (id != -1) {
        titleImageView.setImageResource(id);
      }
      final TextView titleTextView =
        (TextView) headerView.findViewById(R.id.item_list_screen_header_text);
      titleTextView.setText(getTitle());

      itemCountsLabel = (TextView) peer.findViewById(R.id.item_list_screen_item_count_label);
      itemCountsLabel.setText(Application.getText("COMMON_LIST_EMPTY"));

      final FrameLayout contentFrame = (FrameLayout)
        peer.findViewById(R.id.item_list_screen_content_frame);
      list = (ListView)
        contentFrame.findViewById(R.id.item_list_screen_content_list);

      list.setOnItemClickListener(this);

      // The adapter starts empty; the refresh below fills it.
      listAdapter = new ItemListAdapter(app.getMainActivity(),
                         new Vector(),
                         getAllowMultipleItemActions(),
                         getShowTags(),
                         inbox);
      list.setAdapter(listAdapter);

      if (!displayedListenerAdded) {
        addDisplayedListener(screen -> buildCommands());
        displayedListenerAdded = true;
      }

      // Fills the new adapter now that it exists; earlier refreshes skipped this step because the
      // adapter was null.
      refreshFilteredList();

      final Runnable runnable = new Runnable()
      {
        @Override
        public void run()
        {
          list.setSelection(scrollPosition);
        }
      };

      // The saved row is applied 10 ms later through the display handler rather than directly, so
      // it takes effect after this call has finished building the list.
      DisplayManager.getHandler().postDelayed(runnable, 10);
    }
  }

  @Override
  public void refreshFilteredList()
  {
    // The superclass recomputes the filtered items first; the rows are then rebuilt from that
    // result on the UI thread.
    super.refreshFilteredList();

    if (listAdapter != null) {
      Application.getDisplayManager().runUITask(new Runnable () {
        @Override
        public void run()
        {
          // The adapter and reorderedItems get identical operations, so row n of the list is
          // always reorderedItems element n.
          listAdapter.clear();
          reorderedItems.removeAllElements();

          final int count = getFilteredItemCount();
          if (count > 0) {

            for (int i = 0; i < count; ++i) {
              // Priority-1 items are each inserted at index 0, which puts them first but in
              // reverse of their filtered order: filtered A(p1), B, C(p1) become rows C, A, B.
              if (getFilteredItem(i).getPriority() == 1) {
                listAdapter.insert(getFilteredItem(i), 0);
                reorderedItems.insertElementAt(getFilteredItem(i), 0);
              } else {
                listAdapter.add(getFilteredItem(i));
                reorderedItems.addElement(getFilteredItem(i));
              }
            }

            list.setVisibility(View.VISIBLE);
          } else {
            // The list is hidden when nothing passes the filters; the count label still shows the
            // counts or the empty text.
            list.setVisibility(View.GONE);
          }

          updateItemCountsLabel();
        }
      });
    }
  }

  @Override
  public void selectAllItems()
  {
    super.selectAllItems();

    if (listAdapter != null) {
      listAdapter.notifyDataSetChanged();
    }
  }


  @Override
  public void selected(final Command com)
  {
    // These commands all switch on the back transition; BACK sets it again in its own branch.
    if (com == ScreenCommands.BACK ||
        com == ScreenCommands.PAGE_PREVIOUS ||
        com == ScreenCommands.CANCEL ||
        com == ScreenCommands.SAVE ||
        com == ScreenCommands.SAVE_AS_DRAFT ||
        com == ScreenCommands.DELETE) {
      uk.co.dralaza.mobile.ui.DisplayManager.setUseBackTransition(true);
    }

    // BACK resets the scroll position so the list opens at the top next time.
    if (com.equals(ScreenCommands.BACK)) {
      scrollPosition = 0;
      uk.co.dralaza.mobile.ui.DisplayManager.setUseBackTransition(true);
      send(MenuScreen.BACK);
    } else if (com == ScreenCommands.SELECT_ALL) {
      selectAllItems();
    } else if (com == ScreenCommands.SELECT_NONE) {
      clearSelection();
    } else if (com == ScreenCommands.SORT) {
      showSortDialog();
    } else if (com == ScreenCommands.OPEN_FILTER_SUB_MENU) {
      showFilterDialog();
    } else if (com == ScreenCommands.OPEN_TAGS_SUB_MENU) {
      // Shows a message instead of the tag dialog when no items are selected.
      if (selectedItems().hasMoreElements()) {
        showTagDialog();
      } else {
        Application.getDisplayManager().showInformation(Application.getText("APP_TAGS_NO_ITEMS_SELECTED"));
      }
    } else {
      // Any other command goes to the item command handler with index 0.
      handleItemCommand(0, com);
    }
  }

  @Override
  public void unprepare()
  {
    // Only the row mirror and the peer are dropped, and the list, adapter and label fields keep
    // their old values until the next prepare() replaces them.
    reorderedItems.removeAllElements();
    peer = null;
  }

}
