/*
 * Binds a Spinner to an ArrayAdapter backed by an internal string list and reports the current
 * selection. selectedIndex holds -1 until the built-in listener records a pick; while it is -1,
 * reads use the Spinner's own position. With a caller-supplied listener nothing records picks, so
 * reads come from the Spinner.
 */
package com.galvinor.employee.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.galvinor.employee.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SpinnerHelper
{
    private Activity activity;
    private Context  context;
    private Spinner  spinner;
    private int      selectedIndex;
    private List<String> items;
    private ArrayAdapter adapter;
    private AdapterView.OnItemSelectedListener listener;

    /**
     * The adapter wraps the items list itself, so later edits to that list reach the Spinner once
     * notifyDataSetChanged is called.
     */
    private void setup(Activity activity, int spinnerId, AdapterView.OnItemSelectedListener listener)
    {
        this.activity = activity;
        this.context  = activity;
        this.listener = listener;
        this.selectedIndex = -1;
        this.spinner  = activity.findViewById(spinnerId);
        this.items    = new ArrayList();
        this.adapter  = new ArrayAdapter(this.context, R.layout.defaultsimple_spinner_item, this.items);
        this.adapter.setDropDownViewResource(R.layout.defaultsimple_spinner_dropdown_item);
        this.spinner.setAdapter(this.adapter);
        this.spinner.setOnItemSelectedListener(this.listener);
    }

    public SpinnerHelper(Activity activity, int spinnerId, AdapterView.OnItemSelectedListener listener)
    {
        setup(activity, spinnerId, listener);
    }

    public SpinnerHelper(Activity activity, int spinnerId)
    {
        setup(activity, spinnerId, new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                selectedIndex = position;
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Clears the tracked pick and replaces the list contents. It then selects selectIndex only
     * when the new list is non-empty and the index is not negative.
     */
    public final void setItems(Collection<String> newItems, int selectIndex)
    {
        this.selectedIndex = -1;
        this.items.clear();
        this.items.addAll(newItems);
        this.spinner.setSelection(-1);
        if (this.items.size() > 0 && selectIndex >= 0) {
            this.spinner.setSelection(selectIndex);
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Selects the first entry, position 0.
     */
    public final void setItems(Collection<String> newItems)
    {
        setItems(newItems, 0);
    }

    public final int getCount()
    {
        return this.items.size();
    }

    public final int getSelectedPosition()
    {
        return this.selectedIndex == -1
                ? this.spinner.getSelectedItemPosition()
                : this.selectedIndex;
    }

    /**
     * Looks the entry up in the same list the adapter shows, at the position getSelectedPosition
     * would report.
     */
    public final String getSelectedItem()
    {
        return this.selectedIndex == -1
                ? this.items.get(this.spinner.getSelectedItemPosition())
                : this.items.get(this.selectedIndex);
    }
}
