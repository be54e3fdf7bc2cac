package uk.co.dralaza.mobile.ui;

/**
 * A list screen that can be seeded with grouping data, optionally by group name.
 */
public interface GroupedItemListScreen {
    /**
     * Returns true if we have been seeded with grouping data
     */
    public boolean isGrouped();
    
    /**
     * Seeds the grouped item list screen with grouping data.
     */
    public void setGrouped();
    
    /**
     * Seeds the grouped item list screen with grouping data.
     */
    public void setGrouped(String group);
}
