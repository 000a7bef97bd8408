/*
 * Generic BaseAdapter over a private copy of a list. getView inflates or reuses an item_calendar
 * row, and each subclass fills the row in bindView. A ViewHolder stored in each row's tag caches
 * child views by id, so later binds skip findViewById.
 */
package com.galvinor.employee.inheriten;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galvinor.employee.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ListBaseAdapter<T> extends BaseAdapter {
    protected Context context;
    private List items;

    protected ListBaseAdapter(Context context, List<T> data) {
        this.context = context;
        // Because the list is copied, later changes to the caller's list are not seen here; a null
        // list becomes an empty one.
        this.items = data == null ? new ArrayList<>() : new ArrayList<>(data);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null; a negative position still reaches ArrayList.get and
        // throws.
        if(position >= items.size()) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_calendar, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else if (convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.item_calendar, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        return bindView(position, convertView, holder);
    }

    public abstract View bindView(int position, View convertView, ViewHolder holder);

    public final class ViewHolder {
        private ListBaseAdapter adapter = ListBaseAdapter.this;
        private SparseArray<View> views = new SparseArray<>();
        private View root;

        public ViewHolder(View root) {
            this.root = root;
        }

        public final <T extends View> T findView(int id) {
            View view = this.views.get(id);
            // A null lookup is stored too, but it reads back as null, so an id that is not found
            // is searched again on each call.
            if (view == null) {
                view = this.root.findViewById(id);
                this.views.put(id, view);
            }
            // The cast is unchecked: a wrong expected type only shows up as a ClassCastException
            // where the caller assigns the result.
            return (T) view;
        }
    }
}
