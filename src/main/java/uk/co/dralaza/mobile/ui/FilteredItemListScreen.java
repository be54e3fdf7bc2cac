/*
 * Narrows a screen's items to those passing every installed filter: a tag filter that admits items
 * carrying any selected tag, and a caption filter that matches text in summary fields. Callers
 * change the filters, then call refreshFilteredList to rebuild the cached filtered list that the
 * count, index, enable and select-all methods read. Filter state can be saved into a
 * PersistenceLookup and restored from one, one entry per filter. Closing the screen is blocked
 * while the shared FormCopier reports a copy in progress.
 */
package uk.co.dralaza.mobile.ui;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.PersistenceLookup;
import uk.co.dralaza.mobile.tagging.Tag;
import uk.co.dralaza.mobile.workmobile.FormCopier;

/*
 * An ItemListScreen whose items can be narrowed down by a tag filter and a caption filter. Only the
 * items passing all filters are presented to the user.
 */
public abstract class FilteredItemListScreen extends ItemListScreen {

    public static class CaptionFilter implements Filter {
        /**
         * Key under which the search text is saved and restored.
         */
        private static final String SETTINGS_NAME = "CaptionFilter"; // settings key

        private String searchString = "";
        /**
         * Cached lowercase form of searchString, so each includeItem call lowercases only the
         * field values.
         */
        private String searchStringLowercase = "";

        @Override
        public void clear() {
            setSearchString("");
        }

        public String getSearchString() {
            return searchString;
        }

        @Override
        public boolean includeItem(Item item) {
            // An empty search string matches every item.
            if (searchStringLowercase.length() == 0)
                return true;

            // Case-insensitive substring match on any summary field, e.g. search "pump" matches a
            // field "Water Pump Repair".
            for (int i = 0; i < item.getSummaryFieldCount(); i++)
                if (item.getSummaryFieldValue(i).toLowerCase().indexOf(searchStringLowercase) >= 0)
                    return true;
            return false;
        }

        @Override
        public void retrieveSettings(PersistenceLookup store) {
            setSearchString(store.getString(SETTINGS_NAME, ""));
        }

        public void setSearchString(String searchString) {

            // Reference comparison: the lowercase cache is recomputed unless the very same String
            // object is passed again.
            if (this.searchString != searchString) {
                this.searchString = searchString;
                searchStringLowercase = searchString.toLowerCase();
            }
        }

        @Override
        public void storeSettings(PersistenceLookup store) {
            store.putString(SETTINGS_NAME, searchString);
        }
    }

    public interface Filter {
        public void clear();

        public boolean includeItem(Item item);

        public void retrieveSettings(PersistenceLookup store);

        public void storeSettings(PersistenceLookup store);
    }

    public static class TagFilter implements Filter {
        private final static String SETTINGS_NAME = "TagFilter"; // settings key

        /**
         * Selected tags; an empty set means no tag filtering.
         */
        private final HashSet tagSet = new HashSet();

        public void addTag(Tag tag) {
            if (!tagSet.contains(tag))
                tagSet.add(tag);
        }

        @Override
        public void clear() {
            if (tagSet.size() > 0)
                tagSet.clear();
        }

        @Override
        public boolean includeItem(Item item) {
            // With no tags selected every item passes; otherwise one matching tag on the item is
            // enough.
            if (tagSet.size() == 0)
                return true;

            for (Enumeration iter = item.tags(); iter.hasMoreElements();) {
                Tag tag = (Tag)iter.nextElement();
                if (tagSet.contains(tag))
                    return true;
            }

            return false;
        }

        public boolean includesTag(Tag tag) {
            return tagSet.contains(tag);
        }

        public void removeTag(Tag tag) {
            if (tagSet.contains(tag))
                tagSet.remove(tag);
        }

        @Override
        public void retrieveSettings(PersistenceLookup store) {
            // Replaces the selection with exactly the saved ids; a missing key gives an empty
            // array and so an empty selection.
            tagSet.clear();
            int[] tagIds = store.getIntArray(SETTINGS_NAME, new int[0]);
            for (int i = 0; i < tagIds.length; i++)
                tagSet.add(Tag.getById(tagIds[i]));
        }

        @Override
        public void storeSettings(PersistenceLookup store) {
            Vector tagIds = new Vector();
            // Scans ids 0 to Tag.getCount() - 1 so ids are saved in ascending order, e.g. tags 2
            // and 5 selected out of 6 save as [2, 5].
            for (int i = 0; i < Tag.getCount(); i++)
                if (includesTag(Tag.getById(i)))
                    tagIds.addElement(new Integer(i));

            int[] tagsIdsArray = new int[tagIds.size()];
            for (int i = 0; i < tagsIdsArray.length; i++)
                tagsIdsArray[i] = ((Integer)tagIds.elementAt(i)).intValue();
            store.putIntArray(SETTINGS_NAME, tagsIdsArray);
        }
    }

    private final TagFilter tagFilter = new TagFilter();
    private final CaptionFilter captionFilter = new CaptionFilter();

    /**
     * Order in which passesFilters asks each filter; an item must pass all of them.
     */
    private final Filter[] filters = new Filter[] {tagFilter, captionFilter};

    /**
     * Snapshot rebuilt only by refreshFilteredList, so it goes stale after the items or filters
     * change until that is called.
     */
    private final Vector filteredItems = new Vector(); // Item, filtered items

    protected boolean inbox = false;

    public FilteredItemListScreen() {
        // Resets the shared copy flag so a new screen starts outside a copy, which canBeClosed
        // relies on.
        FormCopier.getInstance().inCopy = false;
    }

    private boolean passesFilters(Item item) {
        for (int i = 0; i < filters.length; i++)
            if (!filters[i].includeItem(item))
                return false;

        return true;
    }

    @Override
    public Item addItem(String caption, String data, UserAction action, boolean canBeDisabled) {
        // Delegates to the five-argument overload, then applies canBeDisabled only if an item was
        // actually created.
        Item item = addItem(caption, data, action, false, null);

        if (item != null)
            item.setCanBeDisabled(canBeDisabled);

        return item;
    }

    public void applyFilterSettings(PersistenceLookup settings) {
        for (int i = 0; i < filters.length; i++) {
            // Clears before loading so a filter whose key is absent from the settings falls back
            // to its empty state.
            filters[i].clear();
            filters[i].retrieveSettings(settings);
        }
    }

    @Override
    public boolean canBeClosed() {
        // The screen stays open while a form copy is in progress.
        return super.canBeClosed() && !FormCopier.getInstance().inCopy;
    }

    public void clearAllFilters() {
        for (int i = 0; i < filters.length; i++)
            filters[i].clear();
    }

    /**
     * idx counts positions in the filtered list, not the full list; an index past its end changes
     * nothing.
     */
    public void enableItem(int idx, boolean enable) {
        Enumeration iter = filteredItems();

        int count = 0;
        while (iter.hasMoreElements()) {
            Item item = (Item)iter.nextElement();
            if (count == idx) {
                item.setEnabled(enable);
                break;
            }

            count++;
        }
    }

    public Enumeration filteredItems() {
        return filteredItems.elements();
    }

    public CaptionFilter getCaptionFilter() {
        return captionFilter;
    }

    public PersistenceLookup getFilterSettings() {
        // Sized to the number of filters since each stores a single entry.
        PersistenceLookup settings = new PersistenceLookup(filters.length);
        for (int i = 0; i < filters.length; i++)
            filters[i].storeSettings(settings);
        return settings;
    }

    public Item getFilteredItem(int idx) {
        return (Item)filteredItems.elementAt(idx);
    }

    public int getFilteredItemCount() {
        return filteredItems.size();
    }

    public TagFilter getTagFilter() {
        return tagFilter;
    }

    public void refreshFilteredList() {
        filteredItems.removeAllElements();

        // Walks every item, not just the previous filtered ones.
        Enumeration iter = items();
        while (iter.hasMoreElements()) {
            // Items hidden by the filters are unmarked so selectAllItems and later actions see no
            // marked item the user cannot see.
            Item item = (Item)iter.nextElement();

            // items of priority 1 are listed regardless of the filters
            if (passesFilters(item) || item.getPriority() == 1)
                filteredItems.addElement(item);
            else
                item.setMarked(false);
        }
    }

    @Override
    public void selectAllItems() {
        // Only visible, markable items get marked.
        for (Enumeration iter = filteredItems(); iter.hasMoreElements();) {
            Item item = (Item)iter.nextElement();

            if (item.isMarkable())
                item.setMarked(true);
        }
    }

    public void setHasHighPriorityJobs() {
    }

    public void setIsInbox(boolean value) {
        inbox = value;
    }

    public void setMainTitle(String title) {
    }

}
