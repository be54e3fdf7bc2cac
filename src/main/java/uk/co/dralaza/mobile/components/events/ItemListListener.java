/*
 * Callback that receives a replacement item array plus the index of its default item.
 */
package uk.co.dralaza.mobile.components.events;

public interface ItemListListener {

    void onListChanged(String[] items, int defaultIndex);
}
