/*
 * Presents a list of strings in which only items starting with the typed text stay visible.
 * getCount and getItem read filteredItems, while the single filter from getFilter builds a new
 * prefix-matched list from allItems, and publishResults swaps it into filteredItems before
 * notifying the view. allItems is never replaced, so each search starts again from the full list.
 */
package com.toptoche.searchablespinnerlibrary;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ArrayAdapter that supports filtering,
 * but only on items that start with the filter value.
 *
 */
public class SearchableFromStartAdapter extends ArrayAdapter<String>

{

    List<String> allItems;
    /**
     * Starts as the same list as allItems and is replaced by each filter result.
     */
    List<String> filteredItems;
    FromStartFilter filter;

 
    public SearchableFromStartAdapter(Activity context, int textViewResourceId) {
        super(context, textViewResourceId  );
    }

    public SearchableFromStartAdapter(Context context, int resource, List<String> items) {
        super(context, resource,  items);
        this.allItems = items;
        this.filteredItems = items;
    }

    public SearchableFromStartAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
        // Arrays.asList gives a fixed-size list backed by the array.
        this.filteredItems = Arrays.asList(items);
        this.allItems = this.filteredItems;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new FromStartFilter();
        }
        return filter;
    }

    @Override
    public String getItem(int i) {
        return filteredItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position in the filtered list, so an item's id changes as the filter
        // narrows.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Uses the drop-down view for the closed spinner too, and the cast below needs that
        // layout's root to be a TextView.
        View v = super.getDropDownView(i, view, viewGroup);
        TextView tv = (TextView) v;        
       	tv.setTypeface(null, 0);
        tv.setPadding(0, 0, 0, 0);
        return v;
    }

    private class FromStartFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            ArrayList<String> filtered = new ArrayList<String>();            
            for (int i=0; i<allItems.size(); ++i) {
                // This is a case-sensitive prefix test: for items apple, Apricot and banana,
                // constraint Ap keeps only Apricot, and an empty constraint keeps every item.
                if (allItems.get(i).startsWith((String)constraint)) {
                	filtered.add(allItems.get(i));
                }
            }
            results.count = filtered.size();
            results.values = filtered;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredItems = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }
    }
}
