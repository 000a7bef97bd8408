/*
 * Binds absence rows to list items and filters them by their formatted date. items is the full
 * list shared with the activity. filteredItems is what getCount, getItem and getView read; it
 * starts as that same list and is replaced by a new list on each filter run. Each row shows the
 * formatted "tanggal" as its label and "alasan" as its description.
 */
package com.galvinor.employee.activity.tidakmasuk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.FilterableAdapter;

import java.util.ArrayList;
import java.util.List;

public final class TidakMasukAdapter extends FilterableAdapter
{
	private Activity activity;
	private List<JsonPathHolder> items;
	private List<JsonPathHolder> filteredItems;
	
	private Filter filter;
	
	/**
	 * Keeps rows whose date, formatted as it appears in the list, contains the search text,
	 * ignoring case. An empty search keeps every row.
	 */
	final class TidakMasukFilter extends Filter
	{
		private TidakMasukAdapter adapter;
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			List<JsonPathHolder> data = new ArrayList<JsonPathHolder>();
			FilterResults result = new FilterResults();
			
			String searchText = constraint.toString().toLowerCase();
			
			// Reads the shared full list rather than filteredItems, so each search starts again
			// from all rows.
			List<JsonPathHolder> adapterItem = adapter.items;
			int size = adapterItem.size();
			
			for (int i = 0; i < size; i++)
			{
				JsonPathHolder item = adapterItem.get(i);
				String tanggal = AppUtils.formatDateNoTime(adapter.activity, item.getValue("tanggal"));
				if (tanggal.toLowerCase().contains(searchText))
				{
					data.add(item);
				}
			}
			
			result.count = data.size();
			result.values = data;
			
			return result;
		}
		
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// Swaps in the new list. Later changes to items reach the screen only after another
			// filter run.
			adapter.filteredItems = (List<JsonPathHolder>) results.values;
			
			// Passes the filtered count, not the full count, to the no-data helper.
			AppUtils.setNoDataVisible(adapter.activity, adapter.filteredItems.size());
			
			adapter.notifyDataSetChanged();
		}
	}
	
	public TidakMasukAdapter(Activity activity, List<JsonPathHolder> items)
	{
		this.activity = activity;
		this.items = items;
		this.filteredItems = items;
	}
	
	@Override
	public int getCount()
	{
		return filteredItems.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return filteredItems.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// The position serves as the id, so an item's id changes whenever the filter changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView icon;
		TextView label;
		TextView description;
		JsonPathHolder item;
		
		// A recycled row is reused when one is given; only new rows are inflated.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(activity).inflate(R.layout.template_item_2, parent, false);
		}
		
		item = filteredItems.get(position);
		
		icon = (TextView) convertView.findViewById(R.id.icon);
		icon.setVisibility(View.GONE);
		
		label = (TextView) convertView.findViewById(R.id.label);
		label.setText(AppUtils.formatDateNoTime(activity, item.getValue("tanggal")));
		
		description = (TextView) convertView.findViewById(R.id.keterangan);
		// An empty reason is shown as "-".
		description.setText((item.getValue("alasan").equalsIgnoreCase("")) ? "-" : item.getValue("alasan"));
		
		return convertView;
	}
	
	@Override
	public Filter getFilter()
	{
		// Created on first request and bound to this adapter, so every later call returns the same
		// filter.
		if (filter == null)
		{
			filter = new TidakMasukFilter();
			((TidakMasukFilter) filter).adapter = this;
		}
		
		return filter;
	}
}
