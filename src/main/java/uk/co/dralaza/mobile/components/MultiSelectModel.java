/*
 * Multi-select variant that stores its chosen items as one string: the selected captions joined by
 * SEPARATOR in list order. getSelectedItems splits the current data back into a Vector. addItem
 * and removeItem edit that Vector and pass it to updateObservableDataFromItemVector, which
 * reorders it and submits it through onUserDataEntered as user input. The NoUpdate variants edit a
 * caller's Vector without storing anything, so several changes can be made before one update.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;

public final class MultiSelectModel extends MultiItemComponentModel {
    public static final int ID = 30;
    /**
     * getData returns this in place of empty data, and clearValue resets it.
     */
    String fallbackData = null;
    public String SEPARATOR = "\r\n";

    public void addItem(String value) {
        if (!this.isItemSelected(value)) {
            Vector selectedItems = this.getSelectedItems();
            selectedItems.addElement(value);
            this.updateObservableDataFromItemVector(selectedItems);
        }
    }

    /**
     * Membership is checked against the stored data, not against the passed Vector.
     */
    public Vector addItemNoUpdate(String itemToAdd, Vector items) {
        if (!this.isItemSelected(itemToAdd)) {
            items.addElement(itemToAdd);
        }

        return items;
    }

    @Override
    protected void clearValue() {
        super.clearValue();
        this.fallbackData = null;
    }

    @Override
    public String getData() {
        String data = super.getData();
        if (data.length() == 0 && this.fallbackData != null) {
            data = this.fallbackData;
        }

        return data;
    }

    @Override
    public String getItem(int index) {
        // Unlike the parent, index -1 never maps to the first item.
        return index >= 0 && index < this.getItems().length? this.getItems()[index]: "";
    }

    @Override
    public int getItemCount() {
        return this.getItems().length;
    }

    @Override
    public String[] getItems() {
        // Strips a leading blank caption when there is more than one item, and writes the trimmed
        // list back through setdbgItems. Example: {"","","A"} gives {"","A"} on the first call and
        // {"A"} on the second.
        String[] items = super.getItems();
        if (items != null && items.length > 1 && items[0].length() == 0) {
            String[] noemptyitems = new String[items.length - 1];
            for (int i = 1; i < items.length; ++i) {
                noemptyitems[i - 1] = items[i];
            }
            super.setdbgItems(noemptyitems);
            return noemptyitems;
        }
        else {
            return items;
        }
    }

    /**
     * Example: "A\r\nB" gives ["A","B"], and "A\r\n" gives ["A",""]. Empty data gives an empty
     * Vector.
     */
    public Vector getSelectedItems() {
        Vector itemVector = new Vector();
        int start = 0;
        String value = this.getObservableData().toString();
        if (value != null && value.length() > 0) {
            boolean more = true;

            while(more) {
                int separatorIndex = value.indexOf(this.SEPARATOR, start);
                if (separatorIndex == -1) {
                    itemVector.addElement(value.substring(start));
                    more = false;
                } else {
                    itemVector.addElement(value.substring(start, separatorIndex));
                    start = separatorIndex + this.SEPARATOR.length();
                }
            }
        }

        return itemVector;
    }

    /**
     * Exact, case-sensitive comparison against each entry split from the stored data.
     */
    public boolean isItemSelected(String value) {
        Vector selectedItems = this.getSelectedItems();
        boolean selected = false;

        for(int i = 0; i < selectedItems.size(); ++i) {
            if (((String)selectedItems.elementAt(i)).compareTo(value) == 0) {
                selected = true;
                break;
            }
        }

        return selected;
    }

    @Override
    public boolean isUserEditable() {
        return this.getMobileUserEditable();
    }

    @Override
    public void onUserDataEntered(String value) {
        // Collapse repeated separators into one
        String cleaned = value;
        // Repeats until no doubled separator remains. Example: "A\r\n\r\nB" becomes "A\r\nB".
        while (cleaned.indexOf(this.SEPARATOR + this.SEPARATOR) != -1) {
            cleaned = Strings.replaceAll(cleaned, this.SEPARATOR + this.SEPARATOR, this.SEPARATOR);
        }

        super.onUserDataEntered(cleaned);
    }

    /**
     * Only the first matching entry is removed.
     */
    public void removeItem(String itemToRemove) {
        if (!this.isItemSelected(itemToRemove)) {
            return;
        }

        Vector itemVector = this.getSelectedItems();

        for(int iterator = 0; iterator < itemVector.size(); ++iterator) {
            if (((String)itemVector.elementAt(iterator)).compareTo(itemToRemove) == 0) {
                itemVector.removeElementAt(iterator);
                break;
            }
        }

        this.updateObservableDataFromItemVector(itemVector);
    }

    public Vector removeItemNoUpdate(String itemToRemove, Vector items) {
        if (!this.isItemSelected(itemToRemove)) {
            return items;
        }

        for(int iterator = 0; iterator < items.size(); ++iterator) {
            if (((String)items.elementAt(iterator)).compareTo(itemToRemove) == 0) {
                items.removeElementAt(iterator);
                break;
            }
        }

        return items;
    }

    @Override
    public void setMobileUserEditable(boolean value) {
        super.setMobileUserEditable(value);
    }

    /**
     * The output follows item-list order, not Vector order, and each item appears at most once.
     * Values not in the list are dropped. Example: items {"A","B","C"} with Vector {"C","X","A"}
     * give "A\r\nC".
     */
    public void updateObservableDataFromItemVector(Vector vector) {
        Vector orderedVector = new Vector();
        int iterator1 = 0;

        int i;
        for(i = 0; iterator1 < this.getItemCount(); ++iterator1) {
            String iterator2 = this.getItem(iterator1);

            for(int result = 0; result < vector.size(); ++result) {
                String str = vector.elementAt(result).toString();
                if (str.compareTo(iterator2) == 0) {
                    orderedVector.addElement(str);
                    break;
                }
            }
        }

        String joined = "";

        for(i = 0; i < orderedVector.size(); ++i) {
            joined = joined + (String)orderedVector.elementAt(i);
            if (i != orderedVector.size() - 1) {
                joined = joined + this.SEPARATOR;
            }
        }

        // Submitted as user input, so the value is marked as overridden and stored through
        // setData.
        this.onUserDataEntered(joined);
    }

    public MultiSelectModel(ComponentDefinition definition) {
        // Index mode is passed on, but the parent gives a multi-select an empty default in either
        // mode. The value is then cleared unless a sync is running.
        super(definition, true);
        this.TYPE_ID = 30;
        if (!WMSyncManager.isSyncing()) {
            clearValue();
        }
    }
}
