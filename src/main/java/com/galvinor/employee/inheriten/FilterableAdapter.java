/*
 * List adapter to be overridden, with nothing in it by default: it reports zero items and returns
 * null from getItem, getView and getFilter.
 */
package com.galvinor.employee.inheriten;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

public class FilterableAdapter extends BaseAdapter implements Filterable {
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * SearchActivity calls filter on this result, so any adapter passed to it must override
     * getFilter and return a non-null Filter.
     */
    @Override
    public Filter getFilter() {
        return null;
    }
}
