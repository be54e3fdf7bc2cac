/*
 * Holds the item list of a choice component and keeps the selected index, the stored data and a
 * stable flag consistent with each other. Values come in through setData, loadData, expression
 * results and new item lists from updateItems. setData, updateItems and the default logic store
 * values through applyData, which then calls alignSelectedIndexToObservableData to find the
 * matching item. When no item matches, setDefaultValueIfInList picks a fallback selection. The
 * package-private flags, together with pendingData and overriddenValue, let a value that arrives
 * before its item exists be applied once updateItems supplies a list containing it.
 * notifyItemListListeners passes the items and selected index to registered ItemListListeners on
 * the UI thread.
 */
package uk.co.dralaza.mobile.components;

import java.util.ArrayList;
import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.DataEntryStringListener;
import uk.co.dralaza.mobile.components.events.ItemListListener;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Error;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

/**
 * Base class for component models whose value is chosen from a list of items.
 */
abstract public class MultiItemComponentModel extends DefaultValueComponentModel
        implements ComponentWithHiddenProperty, DataEntryStringListener, JsVisibleComponent {

    /**
     * Adds a listener to the itemListListeners vector if it is not already present.
     * do not override !
     *
     * @param l The itemListListener to add.
     */
    public final void addItemListListener(ItemListListener l) {
        // The contains check stops a listener from being registered twice, so it is called only
        // once per notification.
        if (itemListListeners.contains(l)) {
            return;
        }
        itemListListeners.addElement(l);
    }
    
    /**
     * Matches the current data string against the items and updates selectedIndex and stable. The
     * aligning flag blocks re-entry, because setDefaultValueIfInList calls applyData, which calls
     * this method again.
     */
    public void alignSelectedIndexToObservableData() {
        if (this.aligning) {
            return;
        }
        this.aligning = true;
        boolean index = false;
        // With no data or no items nothing can match, so the state is marked unstable.
        if (this.data == null || this.items == null || this.items.length <= 0) {
            this.stable = false;
        } else if (this.selectedIndex != -1 && this.data.toString().compareTo(this.getItem(this.selectedIndex)) == 0) {
            if (this.data != null && this.data.toString().compareTo(this.getItem(this.selectedIndex)) == 0) {
                this.stable = true;
            }
        } else {
            // Linear search where the first exact match wins, so with duplicate captions the
            // lowest index is chosen. Example: items {"A","B","A"} and data "A" give index 0.
            for(int i = 0; i < this.items.length; ++i) {
                if (this.data.toString().compareTo(this.items[i]) == 0) {
                    this.setSelectedIndex(i);
                    this.stable = true;
                    index = true;
                    break;
                }
            }

            // No item matched. While loadData is running, the default is not applied, so a loaded
            // value that is not in the list is not replaced here.
            if (!index && !this.loading) {
                this.setDefaultValueIfInList();
            }
        }
        this.aligning = false;
    }

    /**
     * Clear all items from the list
     */
    public void clearItems() {
        // Rebuilds items from the definition's ItemCaptions using the same steps as the
        // constructor, then resets the default and the data to empty text.
        String[] captions = this.definition.getStringArray("ItemCaptions");
        boolean isMultiSelect = false;
        if (this instanceof MultiSelectModel) {
            isMultiSelect = true;
        }

        if (isMultiSelect) {
            // Multi-select lists drop repeated captions, keeping the first occurrence of each.
            captions = this.clearDuplicates(captions);
        }

        // A required multi-select drops a leading blank caption. Example: {"","X","Y"} becomes
        // {"X","Y"}.
        if (isMultiSelect && this.isRequired() && captions != null && captions.length > 1 && captions[0].length() == 0) {
            this.items = new String[captions.length - 1];

            for(int i = 1; i < captions.length; ++i) {
                this.items[i - 1] = captions[i];
            }
        } else {
            this.items = captions;
        }

        if (isMultiSelect) {
            this.defaultValue = new Text("");
        } else if (this.defaultIsIndex) {
            // In index mode the default text is the item at the parsed index. Example: "1" with
            // items {"A","B"} gives "B".
            this.defaultValue = createDefaultFromIndexString(this.getDefaultValue2(), this.items);
        } else {
            this.defaultValue = new Text(this.getDefaultValue2());
        }

        this.valueOverridden = false;
        this.data = new Text("");
    }

    @Override
    protected void clearValue() {
        super.clearValue();
        this.selectedIndex = -1;
        // An expression-driven component stores Error.CALC instead of a value. Otherwise the reset
        // selection leads to empty text being stored.
        if (this.isUsingExpression()) {
            this.dataAssigned = false;
            this.storeData(Error.CALC);
        } else if (this.selectedIndex == -1) {
            this.dataAssigned = false;
            this.storeData(new Text(""));
        } else {
            this.dataAssigned = false;
            this.storeData(this.defaultValue);
            this.alignSelectedIndexToObservableData();
            return;
        }

        this.stable = false;
    }

    public final DataType getDefaultValue() {
        return this.defaultValue;
    }

    @Override
    public String getData() {
        return super.getData();
    }

    /**
     * Get filtered items from list
     *
     * @param filterString The filter string
     * @return The items starting with the filter string, ignoring case
     */
    public Object[] getFilteredItems(String filterString) {
        // Case-insensitive prefix match that keeps item order, so an empty filter returns every
        // item. Example: filter "ap" on {"Apple","Grape","apricot"} gives {"Apple","apricot"}.
        ArrayList list = new ArrayList();
        String[] allItems = this.items;
        int count = allItems.length;

        for(int i = 0; i < count; ++i) {
            String item = allItems[i];
            if (item.toLowerCase().startsWith(filterString.toLowerCase())) {
                list.add(item);
            }
        }

        return list.toArray();
    }

    /**
     * Returns the item at index of the itemlist. If index out of bounds, returns
     * a blank string ("")
     *
     * @param index The index of the item.
     * @return The item at that index or a blank string if none found
     */
    public String getItem(int index) {
        // When the field is not required, index -1 reads as the first item. Example: with items
        // {"A","B"}, getItem(-1) gives "A" if not required and "" if required. Any other
        // out-of-range index gives "".
        if (!this.isRequired() && index == -1 && this.items.length > 0) {
            return this.items[0];
        } else {
            return index >= 0 && index < this.items.length? this.items[index]: "";
        }
    }

    /**
     * Returns an int reflecting the number of items in the item list.
     *
     * @return Integer
     */
    public int getItemCount() {
        return this.items.length;
    }

    /**
     * Returns the array of items.
     *
     * @return The array of items.
     */
    public String[] getItems() {
        return this.items;
    }

    /**
     * Gets the JavaScript Value
     *
     * @return javaScript value
     */
    @Override
    public String getJsValue() {
        // Returns null until data has been stored.
        return this.data == null ? null : this.data.toString();
    }

    @Override
    public DataType getObservableData() {
        return super.getObservableData();
    }

    /**
     * Returns Text.class.
     *
     * @return The data type.
     */
    @Override
    public final Class getReturnedDataType() {
        return Text.class;
    }

    /**
     * Returns the data type in string format - "text"
     *
     * @return The data type.
     */
    @Override
    public final String getReturnedDataTypeString() {
        return "text";
    }

    /**
     * Returns the index of itemlist position that is currently selected by the user.
     * Do not override!.
     *
     * @return Integer
     */
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Returns the given data unchanged.
     *
     * @return The data.
     */
    @Override
    protected DataType normaliseData(DataType dataType) {
        return dataType;
    }

    public boolean isStable() {
        return this.stable;
    }

    @Override
    protected void applyData(DataType value, ObservableComponent.ValueChangedArgs args) {
        // After the parent stores the value, the selection is realigned to it. overriddenValue is
        // cleared so that updateItems will not reapply an older expression result.
        super.applyData(value, args);
        this.alignSelectedIndexToObservableData();
        this.overriddenValue = null;
    }

    @Override
    public void loadData(String value) {
        // loading suppresses the default fallback during alignment. loadedData is kept so that
        // setDefaultValueIfInList can see that an empty value was loaded and leave it alone.
        // Listeners are notified only after the flag is reset.
        this.loading = true;
        this.loadedData = value;
        super.loadData(value);
        this.loading = false;
        this.notifyItemListListeners();
    }

    @Override
    protected void setValidatedData(DataType value, ObservableComponent.ValueChangedArgs args) {
        // valueChanged is set before storing, so that setDefaultValueIfInList will not later
        // replace this value with the first item.
        this.valueChanged = true;
        super.setValidatedData(value, args);
        this.overriddenValue = null;
    }

    /**
     * Marks the value as overridden by the user and sets it as the data.
     */
    @Override
    public void onUserDataEntered(final String value) {
        // Clears valueChanged, lifts the thread-kill and notification blocks, marks the value as
        // overridden and then stores the value through setData.
        this.valueChanged = false;
        WorkMobile.setBlockThreadBusyKill(false);
        ObservableComponentHelper.setBlockUpdateNotifications(false);
        this.onValueOverridden();
        this.setData(value);
    }

    @Override
    protected void applyExpressionValue(DataType value, ObservableComponent.ValueChangedArgs args) {
        // An expression result is applied only if it equals an item. Otherwise the first item is
        // applied and the raw result is kept in overriddenValue, so updateItems can apply it when
        // a later list contains it. Example: items {"Low","High"} and result "Mid" show "Low" with
        // overriddenValue "Mid". With no items nothing is applied.
        boolean found = false;

        for(int i = 0; i < this.getItemCount(); ++i) {
            if (this.getItem(i).compareTo(value.toString()) == 0) {
                found = true;
                break;
            }
        }

        if (found) {
            super.applyExpressionValue(value, args);
            this.valueChanged = true;
        } else if (this.getItemCount() > 0) {
            super.applyExpressionValue(new Text(this.getItem(0)), args);
            this.valueChanged = true;
            this.overriddenValue = value.toString();
        }

    }

    /**
     * Removes an item from the itemListListeners vector.
     * do not override !!!
     *
     * @param listener The itemListListener to be removed.
     */
    public final void removeItemListListener(ItemListListener listener) {
        this.itemListListeners.removeElement(listener);
    }

    /**
     * Sets data from the controls data binding overriding the pre-existing value.
     *
     * @param strData The data to be bound.
     */
    @Override
    public void setData(final String strData) {
        // On iOS, a call made while an update pass is running is deferred. A background thread
        // checks every 500 ms until the update ends, then clears the busy dialogue and calls
        // setData again.
        if (WorkMobile.isCn1IOS && ObservableComponentHelper.isUpdatingNow()) {
			// Retry on a background thread once the current update has finished
			Runnable r = new Runnable() {
				public void run() {
					try {
						while(ObservableComponentHelper.isUpdatingNow()) Thread.sleep(500);
						Application.getDisplayManager().clearBusyDialogue();
						setData(strData);
						return;
					}
					catch (Exception ex) {}
				}
			};
			// The busy dialogue is shown before the thread starts, so the retry's
			// clearBusyDialogue has a dialogue to remove.
			Application.getDisplayManager().showBusy("Please wait...");
			Application.getDisplayManager().startThread(r);
        }
        else {
        	// dataAssigned marks an explicit assignment, which updateItems checks before retrying
        	// pendingData.
        	this.dataAssigned = true;
        	super.setData(strData);
        	// A string that Error.parse turns into a value is applied as that value; any other
        	// string is wrapped as plain Text.
        	DataType value = Error.parse(strData);
        	ObservableComponent.ValueChangedArgs args;
        	if (value != null) {
        		args = new ObservableComponent.ValueChangedArgs(this);
        	} else {
        		value = new Text(strData);
        		args = new ObservableComponent.ValueChangedArgs(this);
        	}
        	this.applyData(value, args);
        	// If no item matches yet, the string is kept in pendingData so that updateItems can
        	// apply it once a list containing it arrives.
        	if (!this.stable) {
        		this.pendingData = strData;
        	}
        }
    }

    /**
     * Picks a selection when the data matches no item; multi-select models are skipped. Index-mode
     * defaults are parsed as an item index, and text defaults are looked up among the items.
     * Otherwise the first item, or a later blank item when the default is blank, is applied unless
     * the value was changed or an empty value was loaded.
     */
    public void setDefaultValueIfInList() {
        if (!(this instanceof MultiSelectModel)) {
            // Taken in index mode, or when there is no default at all, in which case the next
            // check returns.
            if (this.defaultIsIndex || this.getDefaultValue() == null) {
                if (!this.defaultIsIndex) {
                    return;
                }

                if (this.getDefaultValue2() == null) {
                    return;
                }

                try {
                    // Example: default "2" with items {"A","B","C"} applies "C" and selects index
                    // 2.
                    int defaultIndex = Integer.parseInt(this.getDefaultValue2());
                    this.applyData(new Text(this.getItem(defaultIndex)), new ObservableComponent.ValueChangedArgs(this));
                    this.setSelectedIndex(defaultIndex);
                    this.stable = true;
                    return;
                } catch (Exception ex) {
                    // Non-numeric index default. A non-empty default with items present falls back
                    // to the first item, a non-empty default with no items leaves things as they
                    // are, and a blank default clears the selection to -1.
                    if (this.getItemCount() > 0 && this.defaultValue != null && this.defaultValue.toString().length() > 0) {
                        this.applyData(new Text(this.getItem(0)), new ObservableComponent.ValueChangedArgs(this));
                        this.setSelectedIndex(0);
                        this.stable = true;
                        return;
                    }
                    
                    if (this.defaultValue != null && this.defaultValue.toString().length() != 0) {
                        return;
                    }

                    this.setSelectedIndex(-1);
                    return;
                }
            } else {
                String defString = this.getDefaultValue().toString();
                boolean setFlag = false;
                if (defString.length() > 0) {
                    this.stable = false;

                    // An exact match of the default text selects that item. dataAssigned is
                    // cleared because the value comes from the default, so updateItems may replace
                    // it later.
                    for(int i = 0; i < this.getItemCount(); ++i) {
                        if (defString.compareTo(this.items[i]) == 0) {
                            this.stable = true;
                            setFlag = true;
                            this.dataAssigned = false;
                            this.applyData(this.getDefaultValue(), new ObservableComponent.ValueChangedArgs(this));
                            this.setSelectedIndex(i);
                            break;
                        }
                    }

                    if (this.stable) {
                        return;
                    }

                    // The default text is not in the list, so the first item is used unless the
                    // value was changed.
                    if (this.getItemCount() > 0 && !this.valueChanged) {
                        // An empty loaded value is honoured once. loadedData is reset to null and
                        // nothing is applied, so a later call may apply the first item.
                        if (this.loadedData != null && this.loadedData.length() <= 0) {
                            this.loadedData = null;
                            return;
                        }

                        this.applyData(new Text(this.getItem(0)), new ObservableComponent.ValueChangedArgs(this));
                        this.setSelectedIndex(0);
                        this.stable = true;
                        return;
                    }

                    this.stable = false;
                    return;
                } else if (this.getItemCount() > 0 && !this.valueChanged) {
                    if (this.loadedData != null && this.loadedData.length() <= 0) {
                        this.loadedData = null;
                        return;
                    }

                    // With a blank default, a blank item after index 0 is preferred so the field
                    // stays empty. Example: {"A","","B"} selects index 1.
                    if (defString.length() == 0 && this.getItemCount() > 1) {
                        for(int i = 1; i < this.getItemCount(); ++i) {
                            if (this.getItem(i).length() == 0) {
                                this.applyData(new Text(this.getItem(i)), new ObservableComponent.ValueChangedArgs(this));
                                this.setSelectedIndex(i);
                                this.stable = true;
                                setFlag = true;
                                break;
                            }
                        }
                    }

                    if (setFlag) {
                        return;
                    }

                    this.applyData(new Text(this.getItem(0)), new ObservableComponent.ValueChangedArgs(this));
                    this.setSelectedIndex(0);
                    this.stable = true;
                } else {
                    // There are no items, or the value was changed, so no default is applied.
                    this.stable = false;
                }
                return;
            }
        }
    }

    /**
     * Registers the peer as an item list listener if it is an instance of ItemListListener.
     *
     * @param peer The native peer component requesting the add.
     */
    @Override
    public void setNativePeer(ComponentPeer peer) {
        super.setNativePeer(peer);
        // A peer that is also a list listener is registered, so it receives item and selection
        // updates.
        if (peer instanceof ItemListListener) {
            this.itemListListeners.addElement((ItemListListener)peer);
        }
    }

    /**
     * Sets the observable data directly, without notifying anyone.
     */
    public void setObservableDataQuietly(String value)
    {
        // Bypasses applyData, so selectedIndex and stable are not realigned to the new value.
        this.data = new Text(value);
    }

    /**
     * Sets the selected index of the items.
     * Do not override!
     *
     * @param index The index of the item to be selected.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Replaces the list of items.
     *
     * @param list The list of items.
     */
    public void setdbgItems(String[] list) {
        // Replaces the list without realigning or notifying listeners. MultiSelectModel uses it to
        // store its trimmed list.
        this.items = list;
    }

    /**
     * Try to set the value to string.
     *
     * @param string The string.
     * @return Boolean
     */
    @Override
    public boolean trySetValue(String string) {
        // Matching ignores case but stores the item's own spelling. Example: "yes" against
        // {"Yes","No"} stores "Yes" at index 0 and returns true. Null or empty input, or no items,
        // clears the value to "" with index -1 and returns true. False is returned only when a
        // non-empty string matches nothing.
        if (string != null && string.length() != 0 && this.items != null && this.items.length != 0) {
            for(int index = 0; index < this.items.length; ++index) {
                String item = this.items[index];
                if (string.equalsIgnoreCase(item)) {
                    this.setData(item);
                    this.setSelectedIndex(index);
                    return true;
                }
            }

            return false;
        } else {
            this.setData("");
            this.setSelectedIndex(-1);
            return true;
        }
    }

    /**
     * Each listener receives the items array and the current index. The task runs directly on the
     * UI thread, and otherwise is handed to runUITaskBlocking.
     */
    protected void notifyItemListListeners() {
        final MultiItemComponentModel thisPointer = this;
        Runnable itemAndItemListListener = new Runnable() {
            public void run() {
                Enumeration listenersToBeAdded = thisPointer.itemListListeners.elements();
    
                while(listenersToBeAdded.hasMoreElements()) {
                    ItemListListener listener = (ItemListListener)listenersToBeAdded.nextElement();
                    listener.onListChanged(thisPointer.items, thisPointer.selectedIndex);
                }
    
            }
        };

        if (Application.getDisplayManager().isUIThread()) {
            itemAndItemListListener.run();
        } else {
            Application.getDisplayManager().runUITaskBlocking(itemAndItemListListener);
        }
    }

    /**
     * Replaces the list and tries, in order: reapply an overridden expression value that is now
     * present, realign the existing data, retry pendingData, then fall back to the default.
     * Listeners are notified when one of these yields a selection. A null or empty list is stored
     * as it is and marked unstable, with no notification.
     */
    protected void updateItems(String[] newString) {
        if (newString != null && newString.length > 0) {
            this.items = newString;
            // Example: overriddenValue "Mid" with a new list {"Low","Mid"} applies "Mid".
            if (this.valueChanged && this.overriddenValue != null) {
                boolean overriddenFound = false;

                for(int overriddenVal = 0; overriddenVal < newString.length; ++overriddenVal) {
                    if (this.overriddenValue.compareTo(newString[overriddenVal]) == 0) {
                        overriddenFound = true;
                        break;
                    }
                }

                if (overriddenFound) {
                    this.applyData(new Text(this.overriddenValue), new ObservableComponent.ValueChangedArgs(this));
                }
            }

            if (this.data != null) {
                this.alignSelectedIndexToObservableData();
                if (this.stable) {
                    this.notifyItemListListeners();
                    return;
                }

                // This step applies when there is no pending string to retry, or the value was
                // never assigned or changed; the && binds before the ||. It goes straight to the
                // default logic.
                if (!this.dataAssigned && !this.valueChanged || this.pendingData == null) {
                    this.setDefaultValueIfInList();
                    if (this.stable) {
                        this.notifyItemListListeners();
                    }

                    return;
                }

                boolean pendingFound = false;

                int i;
                // The pending string is applied only on an exact match, and is then cleared so it
                // is not applied twice.
                for(i = 0; i < this.getItemCount(); ++i) {
                    if (this.pendingData.compareTo(this.getItem(i)) == 0) {
                        this.applyData(new Text(this.pendingData), new ObservableComponent.ValueChangedArgs(this));
                        this.pendingData = null;
                        pendingFound = true;
                        break;
                    }
                }

                if (pendingFound) {
                    this.notifyItemListListeners();
                    return;
                }

                this.setDefaultValueIfInList();
                if (this.stable) {
                    this.notifyItemListListeners();
                }

                return;
            }

            // There is no data yet, so only the default logic can produce a selection.
            this.stable = false;
            this.setDefaultValueIfInList();
            if (!this.stable) {
                return;
            }

            this.notifyItemListListeners();
        } else {
            this.items = newString;
            this.stable = false;
        }

    }

    /**
     * Keeps the first occurrence of each string and preserves order. Example: {"A","B","A"} gives
     * {"A","B"}.
     */
    private String[] clearDuplicates(String[] myList) {
        Vector list = new Vector();

        int i;
        for(i = 0; i < myList.length; ++i) {
            String str = myList[i];
            boolean addStr = true;

            int i1;
            for(i1 = 0; i1 < list.size(); ++i1) {
                if (((String)list.elementAt(i1)).compareTo(str) == 0) {
                    addStr = false;
                    break;
                }
            }

            if (addStr) {
                list.addElement(str);
            }
        }

        String[] result = new String[list.size()];

        for(i = 0; i < list.size(); ++i) {
            result[i] = (String)list.elementAt(i);
        }

        return result;
    }

    /**
     * An empty string parses as -1. Empty, out-of-range or non-numeric input gives empty Text, and
     * non-numeric input is also logged.
     */
    private static Text createDefaultFromIndexString(String index, String[] items) {
        String item = "";

        try {
            int parsedIndex = -1;
            if (index.length() > 0) {
                parsedIndex = Integer.parseInt(index);
            }

            if (parsedIndex >= 0 && parsedIndex < items.length) {
                item = items[parsedIndex];
            }
        } catch (NumberFormatException ex) {
            Application.log(900, "MultiItemComponent failed to parse default index string: \"" + index + "\"", ex);
        }

        return new Text(item);
    }

    //Integer Settings
    private int selectedIndex;

    //Boolean Settings
    boolean defaultIsIndex;
    /**
     * True once the data matches an item or a default has been applied to the list.
     */
    boolean stable;
    /**
     * Set by setData and cleared by clearValue and by the text-default match.
     */
    boolean dataAssigned;
    /**
     * Set when a validated or expression value is stored. It stops the default logic from
     * replacing that value with the first item.
     */
    boolean valueChanged;
    boolean loading;
    boolean valueOverridden;

    //String Settings
    protected String[] items;
    /**
     * A setData string that matched no item, kept for updateItems to retry.
     */
    String pendingData;
    /**
     * An expression result that was not in the list, reapplied by updateItems when a new list
     * contains it.
     */
    String overriddenValue;
    /**
     * The last string passed to loadData. An empty one makes the default logic skip its first-item
     * fallback once.
     */
    String loadedData;
    /**
     * Re-entry guard for alignSelectedIndexToObservableData.
     */
    protected boolean aligning;

    //DataType Settings
    private Text defaultValue;

    //Private Settings
    private final Vector itemListListeners;
    /**
     * Kept so that clearItems can read ItemCaptions again.
     */
    ComponentDefinition definition = null;

    public MultiItemComponentModel(ComponentDefinition def, boolean bDefaultIsIndex) {
        super(def);
        this.itemListListeners = new Vector();
        this.definition = null;
        this.stable = false;
        this.dataAssigned = false;
        this.pendingData = null;
        this.valueChanged = false;
        this.overriddenValue = null;
        this.loadedData = null;
        this.loading = false;
        this.aligning = false;
        this.definition = def;
        this.defaultIsIndex = bDefaultIsIndex;
        // While a sync runs, items and defaultValue are not built here; clearItems builds them
        // from the same definition.
        if (!WMSyncManager.isSyncing()) {
            String[] captions = def.getStringArray("ItemCaptions");
            boolean isMultiSelect = false;
            if (this instanceof MultiSelectModel) {
                isMultiSelect = true;
            }

            if (isMultiSelect) {
                captions = this.clearDuplicates(captions);
            }

            if (isMultiSelect && this.isRequired() && captions != null && captions.length > 1 && captions[0].length() == 0) {
                this.items = new String[captions.length - 1];

                for(int i = 1; i < captions.length; ++i) {
                    this.items[i - 1] = captions[i];
                }
            } else {
                this.items = captions;
            }

            if (isMultiSelect) {
                this.defaultValue = new Text("");
            } else if (this.defaultIsIndex) {
                this.defaultValue = createDefaultFromIndexString(this.getDefaultValue2(), this.items);
            } else {
                this.defaultValue = new Text(this.getDefaultValue2());
            }
        }
    }
}
