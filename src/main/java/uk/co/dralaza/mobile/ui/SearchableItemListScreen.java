package uk.co.dralaza.mobile.ui;

/**
 * An interface for item list screens that respond to search.
 */
public interface SearchableItemListScreen {

    /**
     * Enables search and registers a custom search provider for this list screen.
     * 
     * @param searchProvider the provider of the new list.
     */
    void enableSearch(SearchProvider searchProvider);
    
    /**
     * An interface for objects that provide search implementations for the list.
     */
    public interface SearchProvider {
              
        /**
         * Performs a search of the specified array.
         * 
         * @param items the array to search.
         * @param searchString the string to search for
         */
        ItemListScreen.Item[] search(ItemListScreen.Item[] items, String searchString);
        
    }

}
