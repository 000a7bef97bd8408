/*
 * Shows late-arrival rows for the Terlambat screen and filters them by their displayed date. items
 * is the activity's own list; filteredItems starts as that same list, so rows the activity adds
 * appear until a search result replaces filteredItems with a new list. SearchFilter keeps rows
 * whose short-formatted date contains the lowercased query, then publishes the matches, updates
 * the no-data view through AppUtils and refreshes the list.
 */
package com.galvinor.employee.activity.terlambat;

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

public final class TerlambatAdapter extends FilterableAdapter
{
    private List<JsonPathHolder> items;
    private Activity activity;
    private Filter filter;

    /**
     * Everything shown is read from this list, never from items.
     */
    List<JsonPathHolder> filteredItems;

    public TerlambatAdapter (Activity activity, List<JsonPathHolder> items)
    {
        this.activity = activity;
        this.items = items;

        // Same reference, not a copy, so changes the activity makes to items show here until a
        // filter result replaces it.
        filteredItems = items;
    }

    @Override
    public int getCount ()
    {
        return filteredItems.size();
    }

    @Override
    public Object getItem (int position)
    {
        return filteredItems.get (position);
    }

    @Override
    public long getItemId (int pos)
    {
        return pos;
    }

    @Override
    public View getView (final int position, View view, ViewGroup parent)
    {
        // A recycled view is reused, which is why each text and visibility below is set on every
        // bind.
        if ( view == null)
        {
            view = LayoutInflater.from (activity).inflate (R.layout.terlambat_adapter, parent, false);
        }

        final JsonPathHolder row = filteredItems.get (position);
        final TextView terlambat = view.findViewById (R.id.menit_terlambat);
        final TextView tanggal = view.findViewById (R.id.tanggal);
        final TextView alasan = view.findViewById (R.id.alasan);

        // Nilai kosong tidak bisa di-parse, view-nya disembunyikan di bawah
        if (!row.getValue("terlambat").equalsIgnoreCase(""))
        {
            // The value must parse as a long, e.g. a value of "15" is passed to formatDuration as
            // 15; any non-numeric, non-empty value throws NumberFormatException.
            terlambat.setText ( AppUtils.formatDuration ( activity,
                Long.parseLong(row.getValue("terlambat"))) );
        }
        tanggal.setText ( AppUtils.formatDateShort( activity, row.getValue("tanggal") ));
        alasan.setText ( row.getValue("alasan") );

        // untuk mengatur apakah view tersembuyi atau tidak
        if (row.getValue("terlambat").equalsIgnoreCase(""))
        {
            // Both branches set visibility so a recycled view never keeps a field hidden by an
            // earlier row.
            terlambat.setVisibility(View.GONE);
        }
        else
        {
            terlambat.setVisibility(View.VISIBLE);
        }

        if (row.getValue("tanggal").equalsIgnoreCase(""))
        {
            tanggal.setVisibility(View.GONE);
        }
        else
        {
            tanggal.setVisibility(View.VISIBLE);
        }

        if (row.getValue("alasan").equalsIgnoreCase(""))
        {
            alasan.setVisibility(View.GONE);
        }
        else
        {
            alasan.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public Filter getFilter ()
    {
        // One filter is created on first use and reused for later queries.
        if (filter == null)
        {
            filter = new SearchFilter();
        }

        return filter;
    }

    final class SearchFilter extends Filter
    { 
        private TerlambatAdapter adapter = TerlambatAdapter.this;
        
        @Override
        protected FilterResults performFiltering (CharSequence constraint)
        {
            List<JsonPathHolder> filteredList = new ArrayList<JsonPathHolder>();
            FilterResults results = new FilterResults();
            // The query is lowercased and matched case-insensitively; an empty query matches every
            // row, since any string contains "".
            String query = constraint.toString().toLowerCase();

            for (JsonPathHolder row : adapter.items)
            {
                // The match runs on the formatted date text shown in the row, not the raw
                // "tanggal" value, so the user searches what they see.
                String tanggal_terlambat = AppUtils.formatDateShort (
                    adapter.activity, row.getValue ("tanggal"));

                if (tanggal_terlambat.toLowerCase().contains(query))
                {
                    filteredList.add(row);
                }
            }

            results.count = filteredList.size();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults (CharSequence constraint, FilterResults results)
        {
            // Only filteredItems is replaced with the new list; items, shared with the activity,
            // stays untouched.
            adapter.filteredItems = (List<JsonPathHolder>) results.values;
            // The no-data view follows the filtered count, so a search with no matches shows it.
            AppUtils.setNoDataVisible (adapter.activity, adapter.filteredItems.size());
            adapter.notifyDataSetChanged();
        }
    }

}
