/*
 * Toolbar activity that feeds SearchView query text into a FilterableAdapter's Filter, and keeps
 * the last query so applyFilter can run it again.
 */
package com.galvinor.employee.inheriten;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.SearchView;

@SuppressLint("Registered")
public class SearchActivity extends ToolbarActivity implements SearchView.OnQueryTextListener {

    private String query;
    private FilterableAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = "";
    }

    /**
     * Must be called before any query event or applyFilter, since both use the adapter directly.
     */
    protected final void setAdapter(FilterableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        this.query = query;
        adapter.getFilter().filter(this.query);
        // Returning true marks the query event as handled by this listener.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        this.query = query;
        adapter.getFilter().filter(this.query);
        return true;
    }

    protected final void applyFilter(){
        adapter.getFilter().filter(this.query);
        adapter.notifyDataSetChanged();
    }

}
