// Stand-in for QuickReturn's list adapter wrapper (com.felipecsl.quickreturn.library.widget): puts one row of empty placeholders (one per column) before the wrapped adapter's rows, so the first real row starts below the quick-return header.
package com.felipecsl.quickreturn.library.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class QuickReturnAdapter extends BaseAdapter {

    private final ListAdapter wrapped;
    private final int numColumns;
    private int placeholderHeight;

    public QuickReturnAdapter(ListAdapter wrapped, int numColumns) {
        this.wrapped = wrapped;
        this.numColumns = numColumns;
        // Changes in the wrapped adapter reach the list through this one.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Height of the placeholder row, the room the header takes over the list.
     */
    public void setPlaceholderHeight(int height) {
        placeholderHeight = height;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + numColumns;
    }

    @Override
    public Object getItem(int position) {
        return position < numColumns ? null : wrapped.getItem(position - numColumns);
    }

    @Override
    public long getItemId(int position) {
        return position < numColumns ? -1 : wrapped.getItemId(position - numColumns);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < numColumns ? wrapped.getViewTypeCount() : wrapped.getItemViewType(position - numColumns);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position >= numColumns && wrapped.isEnabled(position - numColumns);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= numColumns) {
            return wrapped.getView(position - numColumns, convertView, parent);
        }
        View placeholder = convertView != null ? convertView : new View(parent.getContext());
        placeholder.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, placeholderHeight));
        return placeholder;
    }
}
