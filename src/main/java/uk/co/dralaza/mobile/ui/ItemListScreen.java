package uk.co.dralaza.mobile.ui;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.tagging.AssignableTagItem;
import uk.co.dralaza.mobile.tagging.Tag;
import uk.co.dralaza.mobile.utils.Collections;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.FormCopier;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.SummaryField;

/**
 * The ItemListScreen displays a list of <code>Item</code> objects.  It also has
 * support for multiple select mode, where multiple items in the list can be selected
 * to perform some action on.
 */
public abstract class ItemListScreen extends MenuScreen {

    /**
     * These keys are shared by getSortSettings and applySortSettings and must match for saved
     * settings to be restored.
     */
    private static final String SORT_SETTING_FIELD_NAMES = "SortFieldNames";
    private static final String SORT_SETTING_ORDER_REVERSED = "SortOrderReversed";

    /**
     * This command is matched by identity in handleItemCommand, so only this instance opens an
     * item.
     */
    protected static final Command openItemCommand = Command.createItemCommand("");

    /**
     * Whether or not multiple item actions are allowed in this list.
     */
    private boolean allowMultipleItemActions;

    /**
     * Whether the grid view is enabled for this list
     */
    private boolean gridViewEnabled;

    /**
     * Set when a status check of all items in the list has been requested.
     */
    protected static boolean checkingStatus = false;

    /**
     * The list of <code>Item</code> objects in this list.
     */
    protected final Vector itemList = new Vector();

    /**
     * A <code>Vector</code> of <code>Command</code> objects that appear in the
     * <code>ItemList</code> screen.
     */
    private final Vector itemCommands = new Vector();

    /**
     * The title of the menu option for selecting an item.
     */
    private String selectItemTitle;

    /**
     * Whether or not the tags should be shown.
     */
    private boolean showTags;

    /**
     * An ordered list of the summary field names that will be included in the
     * overall sort on the form item list.  The relative order of field names in
     * this list indicates the precedence of each field in the sort. The
     * {@link #sortFieldOrder} list is used to store the order itself.
     *
     * @see #applySortSettings(PersistenceLookup)
     * @see #getSortFieldCount()
     * @see #getSortFieldName(int)
     * @see #getSortSettings()
     * @see #setPrimarySortFieldName(String)
     * @see #setSortFieldNames(Enumeration)
     * @see #setSortOrderReversed(boolean)
     * @see #sort()
     * @see #sortFieldNames()
     */
    private final Vector sortFieldNames = new Vector(); // <String>

    /**
     * This stores a list of integers that indicate the position of the name of
     * the corresponding summary field used in the sort, specified by the index
     * into the {@link #sortFieldNames} list. A value of zero indicates the
     * primary key used for the sort. This property is first initialised in
     * order of how the user specifies the field names, and then reordered by
     * {@link #setPrimarySortFieldName(String)} and sorted by
     * {@link #sort()}.
     *
     * @see #applySortSettings(PersistenceLookup)
     * @see #getSortFieldCount()
     * @see #getSortFieldName(int)
     * @see #getSortSettings()
     * @see #setPrimarySortFieldName(String)
     * @see #setSortFieldNames(Enumeration)
     * @see #setSortOrderReversed(boolean)
     * @see #sort()
     * @see #sortFieldNames()
     */
    private final Vector sortFieldOrder = new Vector(); // <Integer>

    /**
     * Whether the sort order is reversed or not (stored as a user preference).
     *
     * @see #applySortSettings(PersistenceLookup)
     * @see #getSortSettings()
     * @see #isSortOrderReversed()
     * @see #setSortOrderReversed(boolean)
     * @see #sort()
     */
    private boolean sortOrderReversed;

    /**
     * A map of <code>Commands</code> to <code>MultipleItemsUserAction</code>s.
     */
    private final Hashtable multipleItemsActionLookup = new Hashtable();

    /**
     * Whether this list shows draft items; passed to the FormCopier when copying.
     */
    protected boolean draft = false;

    /**
     * Creates a new <code>ItemListScreen</code>.
     */
    public ItemListScreen() {
        draft = false;
    }

    /**
     * Internal method for adding an item to the list.
     *
     * @param item the item to add
     */
    protected void addItem(Item item) {
        itemList.addElement(item);
        itemList.size();
        // The hook runs after the item is already in itemList, so getItemIdx finds it there.
        onItemAdded(item);
    }

    public void addCopy(boolean copyAllowed) {
        // Each call appends another COPY entry, so calling this twice lists COPY twice.
        if (copyAllowed) {
            itemCommands.addElement(ScreenCommands.COPY);
        }
    }

    /**
     * Adds a new Item to the list.  If it is a grouped item, it will automatically
     * be added to the correct group as well.
     * @param caption text to display in the item's caption area.
     * @param groupName the group to add the item to, or null if it doesn't need to be added to a group
     * @param imageName the image to used as an icon for this item.
     * @param action the <code>UserAction</code> to perform if this item is selected
     * @return the newly created Item.
     */
    public Item addItem(String caption, String groupName, String imageName, UserAction action) {
        Item item;

        // Grouped items are always unmarkable and carry no tags. groupName is written to the field
        // directly, so setGroupName's once-only check is not involved. In the else branch
        // groupName is not used.
        if (this instanceof GroupedItemListScreen && ((GroupedItemListScreen)this).isGrouped()) {
            Vector fields = new Vector();
            fields.addElement(SummaryField.createText(caption, ""));

            item = new Item(fields, imageName, action, false, null);
            // A null groupName leaves the item with no group.
            item.groupName = groupName;
            addItem(item);
        } else {
            item = addItem(caption, imageName, action);
        }

        return item;
    }

    /**
     * Adds a new Item to the list.  This is equivalent to calling
     * {@link #addItem(String, String, UserAction, boolean)} with a value of
     * <code>false</code>.
     *
     * @param caption the caption to display
     * @param imageName the image name to use for the icon
     * @param action the <code>UserAction</code> to perform if this item is selected
     *
     * @return the added <code>Item</code>.
     *
     * @see #addItem(String, String, UserAction, boolean)
     */
    public Item addItem(String caption, String imageName, UserAction action) {
        return addItem(caption, imageName, action, false, null);
    }

    /**
     * Adds a new Item to the list.
     * @param caption text to display in the item's caption area.
     * @param imageName the image to used as an icon for this item.
     * @param action the <code>UserAction</code> to perform if this item is selected
     * @param selectable Whether or not this item should be markable in this list.
     * @return the newly created Item.
     */
    public Item addItem(String caption, String imageName, UserAction action, boolean selectable) {
        return addItem(caption, imageName, action, selectable, null);
    }

    /**
     * Adds a new Item to the list.
     * @param caption text to display in the item's caption area.
     * @param imageName the image to used as an icon for this item.
     * @param action the <code>UserAction</code> to perform if this item is selected
     * @param markable Whether or not this item should be markable (true unless this is
     * a header or something that is not an acceptable target of commands in this list)
     * @param tags The tags assigned for this item.
     * @return the newly created Item.
     */
    public Item addItem(String caption, String imageName, UserAction action, boolean markable, Enumeration tags) {
        Vector fields = new Vector();
        fields.addElement(SummaryField.createText(caption, ""));
        // The caption field has an empty field name, so getSummaryFieldDisplayText shows only its
        // value.
        Item item = new Item(fields, imageName, action, markable, tags);
        addItem(item);
        return item;
    }

    /**
     * Adds a new item to the list. This uses the specified summary fields to
     * populate the list item display.
     *
     * @param summaryFields to get the list item display text from.
     * @param imageName the image to used as an icon for this item.
     * @param action the <code>UserAction</code> to perform if this item is
     * selected.
     * @param markable indicates whether or not this item should be markable.
     * Note that headers or other items that are not an acceptable target of
     * commands in this list should always be marked unmarkable.
     * @param tags the set of tags associated with this list item.
     *
     * @return the added <code>Item</code>
     */
    public Item addItem(Enumeration summaryFields, String imageName, UserAction action, boolean markable, Enumeration tags) {
        Vector fields = new Vector();
        // The enumeration is consumed into a new Vector owned by the item.
        Collections.addAll(fields, summaryFields);
        Item item = new Item(fields, imageName, action, markable, tags);
        addItem(item);
        return item;
    }

    /**
     * Adds a new Item to the list.
     * @param summaryFields the set of fields for the item in summary form.
     * @param imageName the image to used as an icon for this item.
     * @param action the <code>UserAction</code> to perform if this item is selected
     * @param markable Whether or not this item should be markable (true unless this is
     * a header or something that is not an accecptable target of commands in this list)
     * @param tags The tags assigned for this item.
     * @param canBeDisabled whether the item can be disabled.
     * @param start The start time of this item (Use 0 for no display).
     * @return the newly created Item.
     */
    public Item addItem(Enumeration summaryFields, String imageName, UserAction action, boolean markable, Enumeration tags, boolean canBeDisabled, long start) {
        Vector fields = new Vector();
        Collections.addAll(fields, summaryFields);
        Item item = new Item(fields, imageName, action, markable, tags);
        item.setCanBeDisabled(canBeDisabled);
        item.setStartTime(start);
        addItem(item);
        return item;
    }

    /**
     * Adds a new item to the list. This uses the specified summary fields to
     * populate the list item display.
     *
     * @param summaryFields to get the list item display text from.
     * @param imageName the image to used as an icon for this item.
     * @param action the <code>UserAction</code> to perform if this item is
     * selected.
     * @param markable indicates whether or not this item should be markable.
     * Note that headers or other items that are not an acceptable target of
     * commands in this list should always be marked unmarkable.
     * @param tags the set of tags associated with this list item.
     * @param canBeDisabled whether the item can be disabled.
     * @param start the start time of this item (Use 0 for no display).
     * @param priority the priority for this list item.
     *
     * @return the added <code>Item</code>
     */
    public Item addItem(Enumeration summaryFields, String imageName, UserAction action, boolean markable, Enumeration tags, boolean canBeDisabled, long start, int priority) {
        // Priority is assigned only after addItem has run onItemAdded. The hook therefore sees an
        // unset priority, which getPriority reports as 3.
        Item item = addItem(summaryFields, imageName, action, markable, tags, canBeDisabled, start);
        item.priority = priority;
        return item;
    }

    /**
     * Allows this list to support an additional <code>Command</code>.
     */
    public void addItemCommand(Command command) {
        itemCommands.addElement(command);
    }

    /**
     * Adds the specified action to the list of available multiple items actions
     * represented by the given command.
     *
     * @param action the action to perform for all the indices specified
     * @param multipleItemsActionCommand the command associated with the given
     * action
     *
     * @exception IllegalArgumentException if a duplicate command is specified
     */
    public void addMultipleItemsAction(MultipleItemsUserAction action, Command multipleItemsActionCommand) {
        // The lookup is keyed by command, and each registered command is also appended to
        // itemCommands. A duplicate would add a second menu entry for one lookup slot, so it is
        // rejected before either collection changes.
        if (multipleItemsActionLookup.containsKey(multipleItemsActionCommand)) {
            throw new IllegalArgumentException("Duplicate Command: " + multipleItemsActionCommand.getCaption());
        }
        multipleItemsActionLookup.put(multipleItemsActionCommand, action);
        addItemCommand(multipleItemsActionCommand);
    }

    /**
     * Apply the sort settings stored in the given persistence lookup.
     *
     * @param persistence the <code>PersistenceLookup</code> that stores the
     * sort settings for this list
     */
    public void applySortSettings(PersistenceLookup persistence) {
        // Names are made primary from last to first, so the first stored name ends up at the head.
        // Example: names [A, B, C], order [0, 1, 2], stored [B, A]. Applying A gives [0, 1, 2],
        // then applying B gives [1, 0, 2], so B leads. Stored names that are not in sortFieldNames
        // are ignored. This therefore needs setSortFieldNames to have been called first. Calling
        // setSortFieldNames afterwards resets the order and discards these settings.
        String[] storedFieldNames = persistence.getStringArray(SORT_SETTING_FIELD_NAMES, new String[0]);

        for (int i = storedFieldNames.length-1; i >= 0; --i) {
            // for each of the additional fields, add to the head of the list in reverse order
            setPrimarySortFieldName(storedFieldNames[i]);
        }

        setSortOrderReversed(persistence.getBoolean(SORT_SETTING_ORDER_REVERSED, false));

        // Now sort based on the new settings
        sort();
    }

    /**
     * Removes all items in the list if there are any.
     */
    public void clearItems() {
        if (itemList.size() > 0) {
            itemList.removeAllElements();
        }
    }

    /**
     * Clears all of the currently marked items.
     */
    public void clearSelection() {
        boolean wasSelectionMode = isSelectionMode();
        // Only markable items are cleared. An unmarkable item marked through setSelected stays
        // marked and still appears in selectedItems.
        for (Enumeration allItems = items(); allItems.hasMoreElements();) {
            Item item = (Item) allItems.nextElement();
            if (item.isMarkable()) {
                item.setMarked(false);
            }
        }
        if (wasSelectionMode != isSelectionMode()) {
            onSelectionModeChanged(!wasSelectionMode);
        }
    }

    /**
     * Returns whether or not multiple items actions are allowed for this
     * list. Note that even if multiple items actions are allowed, no actions
     * will be available unless items are marked.
     */
    public boolean getAllowMultipleItemActions() {
        return allowMultipleItemActions;
    }

    /**
     * Returns the item at the specified index in this list.
     */
    public Item getItem(int idx) {
        return (Item) itemList.elementAt(idx);
    }

    /**
     * Gets the Command at the specified index in this list's additional
     * commands list.
     */
    public Command getItemCommand(int idx) {
        return (Command) itemCommands.elementAt(idx);
    }

    /**
     * Gets the number of additional Commands that this List supports.
     */
    public int getItemCommandCount() {
        return itemCommands.size();
    }

    /**
     * Gets the number of items in this list.
     */
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Utility method for determining the index of the specified Item in this list.
     * @param item The item to locate in the list.
     * @return the index of the specified item, or -1 if it is not in the list.
     */
    public int getItemIdx(Item item) {
        return itemList.indexOf(item);
    }

    /**
     * Gets the summary field name used as the primary key in the sort for this
     * list.
     *
     * @return the summary field name used as the primary key for the sort
     *
     * @see #setPrimarySortFieldName(String)
     */
    public String getPrimarySortFieldName() {
        if (sortFieldNames.size() > 0) {
            // Element 0 of sortFieldOrder is an index into sortFieldNames, not a name. Both
            // vectors always have the same size, so checking sortFieldNames is enough.
            int firstFieldIndex = ((Integer) sortFieldOrder.elementAt(0)).intValue();
            return (String) sortFieldNames.elementAt(firstFieldIndex);
        }
        return null;
    }

    /**
     * Returns the current select item title.
     */
    public String getSelectItemTitle() {
        return selectItemTitle;
    }

    /**
     * Gets the marked state of the specified index item.
     *
     * @param idx the index of the item to check
     *
     * @see #setSelected(int, boolean)
     */
    public boolean getSelected(int idx) {
        // An out-of-range index reads as unmarked rather than failing.
        return (idx >= 0) && (idx < getItemCount()) && getItem(idx).isMarked();
    }

    /**
     * Gets whether this item list should show the tags.
     */
    public boolean getShowTags() {
        return showTags;
    }

    /**
     * Gets the number of fields in the overall sort.
     *
     * @return the number of fields in the overall sort
     *
     * @see #getSortFieldName(int)
     * @see #sortFieldNames()
     */
    public int getSortFieldCount() {
        return sortFieldNames.size();
    }

    /**
     * Returns the specified item in the field for this sort.
     *
     * @param index the index of the field name to return
     * @return the name of the summary field specified
     *
     * @see #getSortFieldCount()
     * @see #sortFieldNames()
     */
    public String getSortFieldName(int index) {
        // An out-of-range index gives "" rather than failing.
        if (index >= 0 && index < sortFieldNames.size()) {
            return (String) sortFieldNames.elementAt(index);
        }
        return "";
    }

    /**
     * Gets the current set of sort settings to be stored as a persistent preference.
     *
     * @return the <code>PersistenceLookup</code> that stores the sort settings for this list
     *
     * @see #applySortSettings(PersistenceLookup)
     */
    public PersistenceLookup getSortSettings() {
        PersistenceLookup persistence = new PersistenceLookup();

        // Get the order in which the field names were specified so that these
        // can be applied the next time the persisted settings are restored
        int fieldCount = sortFieldOrder.size();
        String[] storedFieldNames = new String[fieldCount];
        // Names are written in precedence order, not in declaration order. applySortSettings then
        // rebuilds the same precedence from them.
        for (int i = 0; i < fieldCount; ++i) {
            int index = ((Integer) sortFieldOrder.elementAt(i)).intValue();
            storedFieldNames[i] = getSortFieldName(index);
        }
        persistence.putStringArray(SORT_SETTING_FIELD_NAMES, storedFieldNames);
        persistence.putBoolean(SORT_SETTING_ORDER_REVERSED, isSortOrderReversed());

        return persistence;
    }

    /**
     * Builds an action holding the form id and document id of every item in the list.
     */
    protected MultipleItemsUserAction buildAllItemsAction() {
        MultipleItemsUserAction updateAction = new MultipleItemsUserAction();
        Vector indices = new Vector();
        for (int idx = 0; idx < this.getItemCount(); idx++) {
            // Each entry is a "formId***documentId" string, not an Integer index as in
            // buildMultipleItemsAction. Items whose ids were never set give "***".
            indices.addElement(this.getItem(idx).getFormId() + "***" + this.getItem(idx).getDocumentId());
        }
        updateAction.setMultipleItemsIndices(indices);

        return updateAction;
    }

    /**
     * Returns whether this item list is supporting the grid view.
     */
    public boolean isGridViewEnabled() {
        return gridViewEnabled;
    }

    /**
     * Returns whether this list is in multiple select mode, that is whether any item is marked.
     */
    public boolean isSelectionMode() {
        return selectedItems().hasMoreElements();
    }

    /**
     * Returns whether the sort order is reversed or not.
     *
     * @return <code>true</code> if the sort order is reversed, or
     * <code>false</code> otherwise
     */
    public boolean isSortOrderReversed() {
        return sortOrderReversed;
    }

    /**
     * Returns an enumeration of additional Commands available in the list.
     */
    public Enumeration itemCommands() {
        return itemCommands.elements();
    }

    /**
     * Returns an enumeration of Items in the list.
     */
    public Enumeration items() {
        return itemList.elements();
    }

    /**
     * Method that populates a multiple items action using the correct command.
     * @param command
     * @return the multiple items action.
     */
    protected MultipleItemsUserAction buildMultipleItemsAction(Command command) {
        // The action instance is shared per command, and each call overwrites its indices. An
        // unregistered command yields null here, so callers must check multipleItemsActionLookup
        // first.
        MultipleItemsUserAction action = (MultipleItemsUserAction) multipleItemsActionLookup.get(command);
        Vector indices = new Vector();
        for (int idx = 0; idx < getItemCount(); ++idx) {
            if (((Item) itemList.elementAt(idx)).isMarked()) {
                // Indices are positions in itemList at call time. A later sort, add or remove
                // makes them point at different items.
                indices.addElement(new Integer(idx));
            }
        }
        action.setMultipleItemsIndices(indices);

        return action;
    }

    /**
     * Method that attempts to handle a command.
     * @param currentIndex the index of the item that is currently selected.
     * @param command the command to handle
     */
    protected void handleItemCommand(int currentIndex, Command command) {
        // Command is a UserAction. Any command that is not handled specially below is sent as
        // itself.
        UserAction action = command;
        if (command != null) {
            if (command == openItemCommand) {
                Item currentItem = (currentIndex >= 0 && currentIndex < getItemCount()) ? getItem(currentIndex) : null;

                // short-circuit this command if there are no items
                if (currentItem == null) {
                    return;
                }

                // The busy indicator is shown before the item's own action is sent.
                Application.getDisplayManager().showBusy(Application.getText("COMMON_LOADING"));
                action = currentItem.getAction();
            } else if (command == ScreenCommands.COPY)  {
                Item selectedItem = null;
                int count = 0;

                // Check how many are selected; if 1, use FormCopier; otherwise give 'select 1' message
                for (int i = 0; i < itemList.size(); i++) {
                    Item item = (Item) (itemList.elementAt(i));
                    if (item.isMarked()) {
                        count++;
                        selectedItem = item;
                    }
                }
                // selectedItem is null only when no item is marked. With exactly one marked item
                // it holds that item.
                if (count == 0 || selectedItem == null) {
                    Application.getDisplayManager().showInformation("Select an item to copy");
                } else if (count > 1) {
                    Application.getDisplayManager().showInformation("Select just one item");
                } else {
                    // Copying uses the marked item's action, and the draft flag says whether this
                    // list shows drafts.
                    FormCopier.getInstance().copySelected(selectedItem.getAction(), draft);
                }
                return;
            } else if (command == ScreenCommands.CHECK_STATUS) {
                // checkingStatus is static, so it is seen by every list, and nothing here clears
                // it.
                checkingStatus = true;

                // The status check covers every item, marked or not.
                MultipleItemsUserAction updateAction = buildAllItemsAction(); // get ALL items
                updateAction.setName("CHECK_STATUS");
                action = updateAction;  // ensures action sent
            } else { // all the other commands
                // Commands in the lookup are replaced by their action, filled with the currently
                // marked indices.
                if (multipleItemsActionLookup.containsKey(command)) {
                    action = buildMultipleItemsAction(command);
                }
            }

            send(action);
        }
    }

    /**
     * This method is called after a new item has been added to the list.  It is a hook that child lists can
     * override for populating additional fields.  This will be called after the {@link Item} object has been
     * added to the list.
     * @param item the newly created {@link Item}
     */
    protected void onItemAdded(Item item) {
    }

    /**
     * Hook called when setSelected or clearSelection makes the list enter or leave multiple select
     * mode.
     * @param selectionMode whether the list is now in multiple select mode
     */
    protected void onSelectionModeChanged(boolean selectionMode) {
    }

    /**
     * A dummy method for refreshing a list if it is changed
     */
    public void refreshTheList() {
    }

    /**
     * Removes the specified Item from this list.
     */
    public void removeItem(Item item) {
        if (itemList.indexOf(item) != -1) {
            itemList.removeElement(item);
        }
    }

    /**
     * Removes a Command from this list's additional Commands.  This method can be used
     * to hide commands rather than disabling them, if desired.
     */
    public void removeItemCommand(Command command) {
        itemCommands.removeElement(command);
    }

    /**
     * Marks all of the markable items.
     */
    public void selectAllItems() {
        for (Enumeration allItems = items(); allItems.hasMoreElements();) {
            Item item = (Item) allItems.nextElement();
            if (item.isMarkable()) {
                item.setMarked(true);
            }
        }
    }

    /**
     * Returns an enumeration of all of the selected items in the list.
     */
    public Enumeration selectedItems() {
        return new Enumeration() {
            // itemsEnum is declared before nextItem, so it is already set when moveNext runs
            // during field initialisation. Reordering these fields would break that.
            private Enumeration itemsEnum = items();
            // The next marked item is fetched one step ahead. A mark changed after that lookahead
            // is not reflected for that item.
            private Item nextItem = moveNext();

            private Item moveNext() {
                while (itemsEnum.hasMoreElements()) {
                    Item item = (Item)itemsEnum.nextElement();
                    if (item.isMarked()) {
                        return item;
                    }
                }
                return null;
            }

            @Override
            public boolean hasMoreElements() {
                return nextItem != null;
            }

            @Override
            public Object nextElement() {
                Item current = nextItem;
                nextItem = moveNext();
                return current;
            }
        };
    }

    /**
     * Sets whether or not multiple items actions are allowed in this list.  By default,
     * they are not.
     * @param allowMultipleItemActions whether or not multiple item actions are allowed.
     */
    public void setAllowMultipleItemActions(boolean allowMultipleItemActions) {
        this.allowMultipleItemActions = allowMultipleItemActions;
    }

    /**
     * Sets this list to show in draft (for copy, etc.)
     */
    public void setAsDraft() {
        draft = true;
    }

    /**
     * Sets whether the grid view is enabled for this item list.  Defaults to false.
     * @param gridViewEnabled
     */
    public void setGridViewEnabled(boolean gridViewEnabled) {
        this.gridViewEnabled = gridViewEnabled;
    }

    /**
     * Sets the specified summary field name as the primary key to be used in
     * the sort for this list.
     *
     * @param primarySortFieldName the name of the summary field to use as the
     * primary key in the sort
     *
     * @see #getPrimarySortFieldName()
     */
    public void setPrimarySortFieldName(String primarySortFieldName) {
        // The index is boxed so it can be removed from and inserted into sortFieldOrder as the
        // same value. Example: order [0, 1, 2] with the name at index 2 becomes [2, 0, 1]. A name
        // not in sortFieldNames leaves the order unchanged.
        Integer fieldIndex = new Integer(sortFieldNames.indexOf(primarySortFieldName));

        if (fieldIndex.intValue() != -1) {
            // Move the primary key to the start of the sort order
            sortFieldOrder.removeElement(fieldIndex);
            sortFieldOrder.insertElementAt(fieldIndex, 0);
        }
    }

    /**
     * Sets the title for the select item menu command.
     *
     * @param selectItemTitle the title to be displayed in the menu
     */
    public void setSelectItemTitle(String selectItemTitle) {
        this.selectItemTitle = selectItemTitle;
    }

    /**
     * Sets the selection state of the specified item.
     *
     * @param idx the index of the list item whose selection state is being set
     * @param selected the selection state
     *
     * @see #getSelected(int)
     */
    public void setSelected(int idx, boolean selected) {
        // Out-of-range indices are ignored. Markability is not checked, so an unmarkable item can
        // be marked here.
        if ((idx >= 0) && (idx < getItemCount())) {
            boolean wasSelectionMode = isSelectionMode();
            Item item = getItem(idx);
            item.setMarked(selected);
            if (wasSelectionMode != isSelectionMode()) {
                onSelectionModeChanged(!wasSelectionMode);
            }
        }
    }

    /**
     * Sets whether this item list should show the tags.
     */
    public void setShowTags(boolean hasTags) {
        this.showTags = hasTags;
    }

    /**
     * Sets the list of fields that will be used in the sort for this list, from
     * highest to lowest precedence. These field names correspond to the names
     * of the summary fields that will be used in the sort, such sorting will
     * typically be performed on the caption of each summary field for each item
     * in the list unless the field name is <code>Priority</code>.
     *
     * @see #getSortFieldCount()
     * @see #getSortFieldName(int)
     * @see #setPrimarySortFieldName(String)
     * @see #setSortOrderReversed(boolean)
     * @see #sort()
     * @see #sortFieldNames()
     */
    public void setSortFieldNames(Enumeration enumeration) {
        // Both vectors are cleared and rebuilt together. They must stay the same size, and the
        // order resets to 0..n-1, which drops any earlier primary field.
        sortFieldNames.removeAllElements();
        sortFieldOrder.removeAllElements();

        for (int i = 0; enumeration.hasMoreElements(); ++i) {
            // Keep the order of the field list
            String fieldName = (String) enumeration.nextElement();
            sortFieldNames.addElement(fieldName);
            sortFieldOrder.addElement(new Integer(i));
        }
    }

    /**
     * Sets the reversed state of the sort order.
     *
     * @param reversed <code>true</code> to reverse the sort order, or
     * <code>false</code> otherwise
     *
     * @see #applySortSettings(PersistenceLookup)
     * @see #getSortSettings()
     * @see #isSortOrderReversed()
     */
    public void setSortOrderReversed(boolean reversed) {
        sortOrderReversed = reversed;
    }

    /**
     * Sorts the list using the field names in the order
     * specified, with the field name with the highest precedence (as specified
     * with {@link #setPrimarySortFieldName(String)}) as the first entry.
     *
     * @see #setPrimarySortFieldName(String)
     * @see #setSortFieldNames(Enumeration)
     * @see #setSortOrderReversed(boolean)
     * @see #sortFieldNames()
     */
    public void sort() {
        // With no items or no sort fields, nothing happens, including the high-priority ordering.
        if (itemList.size() > 0 && sortFieldNames.size() > 0) {
            Collections.insertionSort(itemList, new Collections.Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Item i1 = (Item)o1;
                    Item i2 = (Item)o2;

                    // Compare the priority flag on each item first so that
                    // any items marked high priority go to the top of the list
                    int p1 = i1.getPriority();
                    int p2 = i2.getPriority();
                    // Items with priority 1 form a bucket that is placed before every other item.
                    // A priority of 0 or below reads as 3, so it counts as not high priority.
                    // Example: p1 = 1 and p2 = 3 give 0 - 1 = -1, so i1 sorts first. A non-zero
                    // result here skips the field loop, so the reversal below never applies to
                    // this bucket. Priority-1 items stay on top even when the order is reversed.
                    int compare = (p1 == 1 ? 0 : 1) - (p2 == 1 ? 0 : 1);

                    // If priority flags are the same, iterate through each
                    // field used to generate the list and perform a sort
                    for (Enumeration fieldIndices = sortFieldOrder.elements();
                         compare == 0 && fieldIndices.hasMoreElements();) {
                        String fieldName =
                            (String) sortFieldNames.elementAt(
                                ((Integer) fieldIndices.nextElement())
                                    .intValue());

                        // A field named exactly "Priority" is compared by number, not by caption.
                        // Lower values sort first, and unset priorities count as 3.
                        if (fieldName.equals("Priority")) {
                            // Compare the individual priority values
                            compare = p1 - p2;
                        } else {
                            // Compare the caption of the current summary field
                            String f1 = i1.getSummaryFieldCaption(fieldName);
                            String f2 = i2.getSummaryFieldCaption(fieldName);
                            compare = Strings.compareIgnoreCase(f1, f2);

                            // The result is flipped when exactly one caption is empty. If
                            // compareIgnoreCase orders an empty caption before a non-empty one,
                            // this moves it after. Items that lack the field get "" from
                            // getSummaryFieldCaption, so they are treated the same way.
                            if (compare != 0
                                && (f1.length() == 0
                                    || f2.length() == 0)) {
                                // Reverse the comparison for empty strings
                                compare = -compare;
                            }
                        }

                        // if the order is reversed, flip the comparison value of the item
                        if (compare != 0 && sortOrderReversed) {
                            // Reversal is applied per field, after the empty-caption flip. With
                            // the order reversed, empty captions therefore move back in front of
                            // non-empty ones.
                            compare = -compare;
                        }
                    }

                    return compare;
                }
            });
        }
    }

    /**
     * Returns an enumeration of summary field names used in the overall sort,
     * in the order they were set with {@link #setSortFieldNames(Enumeration)}.
     *
     * @return an enumeration of the summary field names used for the sort
     *
     * @see #getSortFieldCount()
     * @see #getSortFieldName(int)
     */
    public Enumeration sortFieldNames() {
        return sortFieldNames.elements();
    }

    /**
     * Contains the logic necessary to populate an item in the list.
     */
    public static class Item implements AssignableTagItem {
        /**
         * Used whenever priority is 0 or below. It is not 1, so defaulted items are never high
         * priority.
         */
        private static final int DEFAULT_PRIORITY = 3;

        /**
         * The image name.
         */
        final String imageName;

        /**
         * The list of summary fields for this item
         */
        final Vector summaryFieldList;

        /**
         * The <code>UserAction</code> if the item is selected.
         */
        final UserAction action;

        /**
         * store the document id and form id
         */

        private String documentId = "";
        private String formId = "";
        /**
         * A flag indicating whether the list item is selected or not.
         */
        boolean marked;

        /**
         * Group name of the item, if any.
         */
        private String groupName;

        /**
         * The start time of this item (Use 0 for no display).
         */
        long startTimeMillis;

        /**
         * A flag indicating whether the work item is enabled or not.
         */
        boolean enabled;

        /**
         * Whether the list item can be marked.
         */
        boolean markable;

        /**
         * A flag indicating whether the list item can be disabled.
         */
        boolean canBeDisabled;

        /**
         * The priority rating for this item.
         */
        int priority;

        /**
         * The tags assigned to this item.
         */
        final HashSet tags = new HashSet();

        /**
         * The given Vector is kept as the item's field list without being copied.
         */
        private Item(Vector summaryFields, String imageName
                , UserAction action, boolean markable,
                Enumeration tags) {
            this.summaryFieldList = summaryFields;
            this.imageName = imageName;
            this.action = action;
            this.markable = markable;
            this.enabled = true;
            this.canBeDisabled = false;
            this.startTimeMillis = 0;
            if (tags != null) {
                this.tags.addAll(tags);
            }
        }

        /**
         * Copy constructor for an item.
         *
         * @param item the {@link ItemListScreen.Item} to copy
         */
        public Item(Item item) {
            // The copy shares the original's summary field Vector. Marked state, priority, group,
            // ids, start time, enabled and canBeDisabled are not copied and start at their
            // defaults.
            this(item.summaryFieldList, item.imageName, item.action,
                 item.markable, item.tags());
        }

        /**
         * {@inheritDoc}
         *
         * @see uk.co.dralaza.mobile.tagging.AssignableTagItem#addTag(uk.co.dralaza.mobile.tagging.Tag)
         */
        @Override
        public void addTag(Tag tag) {
            tags.add(tag);
        }

        /**
         * {@inheritDoc}
         *
         * @see uk.co.dralaza.mobile.tagging.AssignableTagItem#addTags(java.util.Enumeration)
         */
        @Override
        public void addTags(Enumeration tags) {
            this.tags.addAll(tags);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void clearTags() {
            tags.clear();
        }

        public UserAction getAction() {
            return action;
        }

        public String getDocumentId() {
            return documentId;
        }

        public String getFormId() {
            return formId;
        }

        /**
         * @return the group name of this item, or null if it is in no group
         */
        public String getGroupName() {
            return groupName;
        }

        public String getImageName() {
            return imageName;
        }

        /**
         * Gets the priority rating for this item.
         *
         * @return the flag priority rating for this item
         *
         * @see #hasPriority()
         */
        public int getPriority() {
            // Zero or negative means unset and reads as DEFAULT_PRIORITY. Example: priority 0
            // gives 3.
            return priority <= 0 ? DEFAULT_PRIORITY : priority;
        }

        /**
         * Returns the caption value of the specified summary field.
         *
         * @param fieldName the name of the summary field to get the caption of
         * @return the caption of the specified summary field, or and empty
         * string if the field name is not recognised
         */
        public String getSummaryFieldCaption(String fieldName) {
            for (Enumeration fields = summaryFieldList.elements(); fields.hasMoreElements();) {
                SummaryField summaryField = (SummaryField) fields.nextElement();
                // When several fields share a name, the first one wins.
                if (summaryField.getFieldName().equals(fieldName)) {
                    return summaryField.getValue();
                }
            }
            return "";
        }

        /**
         * Gets the number of summary fields for this item.
         */
        public int getSummaryFieldCount() {
            return summaryFieldList.size();
        }

        /**
         * Gets the field name or value as generated by the
         * <code>SummaryField</code> at the specified index.
         *
         * @param index the index in the summary field list of the field to return
         * @return the <code>SummaryField</code> name and value or the value only
         * (when no name is specified; for example, the caption field)
         */
        public String getSummaryFieldDisplayText(int index) {
            if (index >= 0 && index < summaryFieldList.size()) {
                SummaryField field = (SummaryField) summaryFieldList.elementAt(index);

                // An empty field name marks a caption or plain text field, shown as its value
                // only. Other fields are formatted through the localized name/value template.
                if ("".equals(field.getFieldName())) {  // caption field (or text)
                    return field.getValue();
                } else {
                    return TextHelper.formatMessage(Application.getText("APP_SUMMARY_FIELD_DISPLAY_TEXT"), new String[] { field.getFieldName(), field.getValue() });
                }
            }

            return "";
        }

        /**
         * Gets the value of the summary field at the specified index.
         *
         * @param index the index in the summary field list of the field to return
         * @return the <code>SummaryField</code> value
         */
        public String getSummaryFieldValue(int index) {
            if (index >= 0 && index < summaryFieldList.size()) {
                SummaryField field = (SummaryField) summaryFieldList.elementAt(index);
                return field.getValue();
            }

            return "";
        }

        /**
         * Returns whether this item is enabled or not.
         *
         * @see #setEnabled(boolean)
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Returns whether this item can be marked or not.  Headers or other items which are not acceptable targets for user actions
         * should generally be marked unmarkable.
         * @return true if the item can be marked, false if not.
         */
        public boolean isMarkable() {
            return markable;
        }

        /**
         * Returns whether this item was selected or not.
         */
        public boolean isMarked() {
            return marked;
        }

        /**
         * Sets whether this item can be disabled.
         */
        public void setCanBeDisabled(boolean ca) {
            canBeDisabled = ca;
        }

        /**
         * Sets the document id for this list item.
         * @param documentId
         */
        public void setDocumentId(String documentId) {
            this.documentId = documentId;
        }

        /**
         * Sets the enabled state of the list item.
         *
         * @param enabled the enabled state of this list item
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Sets the form id for this list item.
         * @param formId
         */
        public void setFormId(String formId) {
            this.formId = formId;
        }

        /**
         * @param groupName Sets the group for this item to be displayed in.  Can't be set more than once.
         */
        public void setGroupName(String groupName) {
            // Only a non-null group blocks a second call. Setting null leaves the group settable
            // again.
            if (this.groupName != null) {
                throw new IllegalStateException("group is already set to " + this.groupName);
            }

            this.groupName = groupName;
        }

        /**
         * Sets whether this item is markable or not.
         */
        public void setMarkable(boolean markable) {
            this.markable = markable;
        }

        /**
         * Sets the selection state of this item.
         */
        public void setMarked(boolean marked) {
            this.marked = marked;
        }

        /**
         * Set the start time on this item (Use 0 for no display).
         */
        public void setStartTime(long start) {
            startTimeMillis = start;
        }

        /**
         * Fetches the start time of this item.
         *
         * @return the start time of this item (0 means no display)
         */
        public long startTime() {
            return startTimeMillis;
        }

        /**
         * Returns the set of summary fields for this list item.
         *
         * @return an <code>Enumeration</code> of summary fields (typically
         * <code>SummaryField</code> objects)
         */
        public Enumeration summaryFields() {
            return summaryFieldList.elements();
        }

        /**
         * Returns whether this item can be disabled.
         */
        public boolean supportsDisabling() {
            return canBeDisabled;
        }

        /**
         * {@inheritDoc}
         *
         * @see uk.co.dralaza.mobile.tagging.AssignableTagItem#hasTag(uk.co.dralaza.mobile.tagging.Tag)
         */
        @Override
        public boolean hasTag(Tag tag) {
            return tags.contains(tag);
        }

        /**
         * Returns whether this item has a priority rating.
         *
         * @return <code>true</code> if this item has a priority rating,
         * <code>false</code> otherwise
         *
         * @see #getPriority()
         */
        public boolean hasPriority() {
            // True only for an explicitly set positive priority, not for the default of 3.
            return priority > 0;
        }

        /**
         * {@inheritDoc}
         *
         * @see uk.co.dralaza.mobile.tagging.AssignableTagItem#removeTag(uk.co.dralaza.mobile.tagging.Tag)
         */
        @Override
        public void removeTag(Tag tag) {
            tags.remove(tag);
        }

        /**
         * Gets an iterator over the tags for this item list item.
         *
         * @return all assigned tags (typically <code>Tag</code> objects)
         */
        @Override
        public Enumeration tags() {
            return tags.elements();
        }
    }
}
